// Stand-in for the DebugLevel of the outside org.ga.log.ro logging library, which no registry
// serves; only the levels that this project uses, from the least to the most verbose.
package org.ga.log.ro;

public enum DebugLevel {
    L2_ERROR, L4_INFO, L6_VERBOSE
}
