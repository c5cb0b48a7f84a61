package ca.ralvivio.readhl7;

/**
 * Patient sex as stored by the program; DataTypeUtils maps it to and from the HL7 codes.
 */
public enum Gender {
	M, F, O, T, U
}
