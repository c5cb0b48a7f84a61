/*
 * Turns a parsed HL7 v2 message into the flat, index-based answers that MessageHandler asks for.
 * On first use, orders() flattens the message tree into one segment list and groups it into order
 * nodes. Both lists stay cached until init parses new text, and init must run before any getter
 * when the constructor got null. Getters pick an order by obrIndex and a result by its position in
 * that order, then read fields through raw and get. Those two turn a missing segment, index or
 * field into "", so a bad index gives "" or 0.
 */
package ca.ralvivio.readhl7;

import ca.ralvivio.readhl7.tools.JoinList;
import ca.ralvivio.readhl7.tools.Utils;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers MessageHandler queries from the segments of any message, whatever its version and
 * structure. The segments are walked in order: each OBR starts an order, the OBX after it are its
 * results, and NTE segments right after an OBR or an OBX are their comments. Subclasses give the
 * MSH and PID segments and may override any getter.
 */
public abstract class ChainnedMessageAdapter<T extends Message> implements MessageHandler {

  /**
   * Used only when the message tree cannot be walked; the adapter then answers from whatever
   * segments were gathered before the failure.
   */
  private static final Logger logger = Logger.getLogger(ChainnedMessageAdapter.class.getName());

  /**
   * Replaced by init; with a null message, orders() logs the failure and finds no segments.
   */
  protected T hl7Message;

  /**
   * The message's segments in order, and the orders found among them; read once from hl7Message.
   */
  private List<Segment> segments;
  /**
   * Null means not built yet; orders() fills both lists together, so segments is read only after a
   * call to orders().
   */
  private List<Node> orders;

  /**
   * An OBR or OBX segment with its NTE comments; an order also holds its results, the ORC before
   * it and its SPM.
   */
  private static class Node {
    /**
     * The OBR of an order or the OBX of a result.
     */
    final Segment segment;
    final List<Segment> comments = new ArrayList<Segment>();
    /**
     * Filled only for order nodes; result nodes keep it empty.
     */
    final List<Node> results = new ArrayList<Node>();
    /**
     * The last ORC seen since the previous OBR, or null; only order nodes set it.
     */
    Segment orc;
    /**
     * The latest SPM seen while this was the last order; a later SPM replaces an earlier one.
     */
    Segment specimen;

    Node(Segment segment) {
      this.segment = segment;
    }
  }

  /**
   * A null message is allowed when init supplies one before any query.
   */
  public ChainnedMessageAdapter(T hl7Message) {
    this.hl7Message = hl7Message;
  }

  public abstract String getMessageStructureType();

  public abstract Segment getMsh();

  public abstract Segment getPid();

  @Override
  @SuppressWarnings("unchecked")
  public void init(String text) throws HL7Exception {
    PipeParser parser = new PipeParser();
    // Validation is off so that messages breaking their version's rules still parse.
    parser.getParserConfiguration().setValidating(false);
    // PipeParser splits segments on carriage returns, so CRLF and lone LF endings become CR; CRLF
    // is replaced first, or each pair would leave a doubled CR.
    hl7Message = (T) parser.parse(text.replace("\r\n", "\r").replace('\n', '\r'));
    // Dropping both caches makes the next query rebuild them from the new message; without this,
    // answers would still come from the previous one.
    segments = null;
    orders = null;
  }

  /**
   * On the first call, collects the non-empty segments, then makes one pass that tracks the last
   * order, the pending ORC and the list the next NTE should join.
   */
  private List<Node> orders() {
    if (orders == null) {
      segments = new ArrayList<Segment>();
      orders = new ArrayList<Node>();
      try {
        // On failure the exception is logged, and the walk below uses the segments gathered before
        // it, possibly none.
        addSegments(hl7Message);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Could not read the message segments", e);
      }
      // comments is where the next NTE goes, and null means NTE segments are dropped; orc holds an
      // ORC until an OBR claims it.
      List<Segment> comments = null;
      Segment orc = null;
      for (Segment segment : segments) {
        String name = segment.getName();
        // The order that an OBX or SPM attaches to is always the last OBR seen so far.
        Node order = orders.isEmpty() ? null : orders.get(orders.size() - 1);
        if (name.equals("OBR")) {
          order = new Node(segment);
          // The ORC is moved onto this OBR and cleared, so each ORC belongs to at most one order,
          // and an ORC with no OBR after it is never used.
          order.orc = orc;
          orc = null;
          orders.add(order);
          comments = order.comments;
        } else if (name.equals("OBX") && order != null) {
          Node result = new Node(segment);
          order.results.add(result);
          comments = result.comments;
        } else if (name.equals("NTE")) {
          // Null when the last non-NTE segment was neither OBR nor OBX, for example an SPM or ORC.
          // Several NTEs in a row all join the same owner, since an NTE leaves comments unchanged.
          if (comments != null) {
            comments.add(segment);
          }
        } else {
          // Any other segment, ORC and SPM included, ends the run of comments.
          if (name.equals("ORC")) {
            orc = segment;
          } else if (name.equals("SPM") && order != null) {
            order.specimen = segment;
          }
          comments = null;
        }
      }
    }
    return orders;
  }

  /**
   * Depth first: nested groups are walked where they sit among their parent's names, with
   * repetitions in order. Empty structures are skipped, so optional segments that the model holds
   * but the text lacks never show up.
   */
  private void addSegments(Group group) throws HL7Exception {
    for (String name : group.getNames()) {
      for (Structure structure : group.getAll(name)) {
        if (structure instanceof Group) {
          addSegments((Group) structure);
        } else if (!structure.isEmpty()) {
          segments.add((Segment) structure);
        }
      }
    }
  }

  /**
   * The first segment of that name in the message, or null.
   */
  protected Segment firstSegment(String name) {
    // Called only to fill segments.
    orders();
    for (Segment segment : segments) {
      if (segment.getName().equals(name)) {
        return segment;
      }
    }
    return null;
  }

  private Node order(int i) {
    List<Node> all = orders();
    // An out-of-range i gives null, which the getters turn into "" or 0.
    return i >= 0 && i < all.size() ? all.get(i) : null;
  }

  private Segment obr(int i) {
    Node order = order(i);
    return order == null ? null : order.segment;
  }

  private Node result(int i, int j) {
    Node order = order(i);
    // j counts the results of order i by position; the OBX-1 set id in the text is not used.
    return order != null && j >= 0 && j < order.results.size() ? order.results.get(j) : null;
  }

  private Segment obx(int i, int j) {
    Node result = result(i, j);
    return result == null ? null : result.segment;
  }

  /**
   * Terser.get as it stands; "" when the part is absent or cannot be read, as from a null segment.
   */
  private static String raw(Segment segment, int field, int rep, int component, int subcomponent) {
    // The repetition counts from 0, the component and subcomponent from 1.
    try {
      String s = Terser.get(segment, field, rep, component, subcomponent);
      return s == null ? "" : s;
    } catch (Exception e) {
      return "";
    }
  }

  private static String get(Segment segment, int field, int rep, int component, int subcomponent) {
    // raw is used directly, untrimmed, only for DSP lines and ED data.
    return raw(segment, field, rep, component, subcomponent).trim();
  }

  private static String get(Segment segment, int field, int component) {
    // The first repetition and first subcomponent, so get(pid, 5, 2) is PID-5.2.
    return get(segment, field, 0, component, 1);
  }

  /**
   * The number of repetitions present; 0 for a null segment, so the loops over repetitions then do
   * nothing.
   */
  private static int reps(Segment segment, int field) {
    try {
      return segment.getField(field).length;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Each NTE-3 repetition on its own line.
   */
  private static String comment(List<Segment> comments, int k) {
    // A k beyond the list gives "" rather than an exception.
    if (k < 0 || k >= comments.size()) {
      return "";
    }
    Segment nte = comments.get(k);
    JoinList lines = new JoinList("\n");
    for (int r = 0; r < reps(nte, 3); r++) {
      lines.add(get(nte, 3, r, 1, 1));
    }
    return lines.toString();
  }

  /**
   * The XCN names of a field, given then family name, joined with ", ".
   */
  private static String names(Segment segment, int field) {
    JoinList names = new JoinList(", ");
    for (int r = 0; r < reps(segment, field); r++) {
      // Component 3 then component 2: given "A" and family "B" give "A B", and two repetitions
      // give "A B, C D".
      names.add(new JoinList(" ", get(segment, field, r, 3, 1), get(segment, field, r, 2, 1)).toString());
    }
    return names.toString();
  }

  /**
   * An HL7 date-time as yyyy-MM-dd HH:mm, cut to the precision of the input; seconds, fractions
   * and time zone are dropped.
   */
  private static String formatDateTime(String plain) {
    // Cuts at the first '-', '+' or '.', dropping zone and fractions, so "202301151015-0500"
    // becomes "202301151015".
    String dateStr = plain.split("[-+.]")[0];
    // Empty input, or input that starts with one of those signs, gives ""; more than 14 digits
    // cannot fit the pattern.
    if (dateStr.isEmpty() || dateStr.length() > 14) {
      return "";
    }
    // The parse pattern keeps as many letters as the text has digits, so 12 digits give
    // yyyyMMddHHmm.
    String dateFormat = "yyyyMMddHHmmss".substring(0, dateStr.length());
    char last = dateFormat.charAt(dateFormat.length() - 1);
    String stringFormat = "yyyy-MM-dd HH:mm";
    // Output stops after the last letter of that final field: 8 digits give yyyy-MM-dd, 10 give
    // yyyy-MM-dd HH, 12 give the whole pattern, and 14 also stop at the minutes' m.
    stringFormat = stringFormat.substring(0, stringFormat.lastIndexOf(last == 's' ? 'm' : last) + 1);
    // The parse is strict; a text that fails yields null, which DateToString turns into "".
    Date date = UtilDateUtilities.StringToDate(dateStr, dateFormat);
    return UtilDateUtilities.DateToString(date, stringFormat);
  }

  private static boolean isHealthAuthority(String s) {
    // Tested against PID-3 components 4 and 5 in getHealthNum.
    return s.startsWith("RAMQ") || s.equals("CANQC");
  }

  @Override
  public String getMsgType() {
    // MSH-9 "OUL^R21" gives "OUL_R21"; a missing part leaves just the underscore.
    return get(getMsh(), 9, 1) + "_" + get(getMsh(), 9, 2);
  }

  @Override
  public String getMsgDate() {
    return formatDateTime(get(getMsh(), 7, 1));
  }

  @Override
  public String getPrelDate() {
    List<String> dates = new ArrayList<String>();
    // Takes OBR-7 of each order, skipping empty ones, and formats the first in string order; ""
    // when none has one.
    for (Node order : orders()) {
      String s = get(order.segment, 7, 1);
      if (!s.isEmpty()) {
        dates.add(s);
      }
    }
    Collections.sort(dates);
    return dates.isEmpty() ? "" : formatDateTime(dates.get(0));
  }

  @Override
  public String getMsgPriority() {
    return "";
  }

  @Override
  public int getOBRCount() {
    return orders().size();
  }

  @Override
  public int getOBXCount(int obrIndex) {
    Node order = order(obrIndex);
    return order == null ? 0 : order.results.size();
  }

  @Override
  public String getOBRName(int obrIndex) {
    // OBR-4.2, the text of the universal service id.
    return get(obr(obrIndex), 4, 2);
  }

  @Override
  public String getOBRSpecimen(int obrIndex) {
    return get(obr(obrIndex), 15, 0, 1, 2);
  }

  @Override
  public String getTimeStamp(int obrIndex, int obxIndex) {
    Segment obx = obx(obrIndex, obxIndex);
    // A result still pending (OBX-11 "I") shows no time.
    if (get(obx, 11, 1).equalsIgnoreCase("I")) {
      return "";
    }
    String s = get(obx, 14, 1);
    // Uses OBX-14 if present, else the order's OBR-7. With neither, formatDateTime("") gives "",
    // as it does for an index beyond the orders.
    return formatDateTime(s.isEmpty() ? get(obr(obrIndex), 7, 1) : s);
  }

  @Override
  public boolean isOBXAbnormal(int obrIndex, int obxIndex) {
    String flag = getOBXAbnormalFlag(obrIndex, obxIndex);
    // Tests the joined string, so H and L match only as the first flag's letter, and "A" matches
    // only as the sole flag.
    return flag.equals("A") || flag.startsWith("H") || flag.startsWith("L");
  }

  @Override
  public String getOBXAbnormalFlag(int obrIndex, int obxIndex) {
    Segment obx = obx(obrIndex, obxIndex);
    JoinList flags = new JoinList(" ");
    // Takes the first component of each OBX-8 repetition, joined with spaces.
    for (int r = 0; r < reps(obx, 8); r++) {
      flags.add(get(obx, 8, r, 1, 1));
    }
    return flags.toString();
  }

  @Override
  public String getObservationHeader(int obrIndex, int obxIndex) {
    // OBR-24 of the order; obxIndex is not read, so every result of an order shares one header.
    return get(obr(obrIndex), 24, 1);
  }

  @Override
  public String getOBXIdentifier(int obrIndex, int obxIndex) {
    return get(obx(obrIndex, obxIndex), 3, 1);
  }

  @Override
  public String getOBXLoincIdentifier(int obrIndex, int obxIndex) {
    return get(obx(obrIndex, obxIndex), 3, 4);
  }

  @Override
  public String getOBXValueType(int obrIndex, int obxIndex) {
    return get(obx(obrIndex, obxIndex), 2, 1);
  }

  @Override
  public String getOBXName(int obrIndex, int obxIndex) {
    return get(obx(obrIndex, obxIndex), 3, 2);
  }

  @Override
  public String getOBXResult(int obrIndex, int obxIndex) {
    Segment obx = obx(obrIndex, obxIndex);
    JoinList lines = new JoinList("\n");
    // Each OBX-5 repetition becomes a line with components 1 to 4 joined by spaces, so
    // "NEG^Négatif" gives "NEG Négatif".
    for (int r = 0; r < reps(obx, 5); r++) {
      JoinList parts = new JoinList(" ");
      for (int c = 1; c <= 4; c++) {
        parts.add(get(obx, 5, r, c, 1));
      }
      lines.add(parts.toString());
    }
    return lines.toString();
  }

  @Override
  public String getOBXReferenceRange(int obrIndex, int obxIndex) {
    return get(obx(obrIndex, obxIndex), 7, 1);
  }

  @Override
  public String getOBXUnits(int obrIndex, int obxIndex) {
    return get(obx(obrIndex, obxIndex), 6, 1);
  }

  @Override
  public String getOBXResultStatus(int obrIndex, int obxIndex) {
    // Case-insensitive; getOBXFinalResultCount counts by the "Final" label, so it depends on this
    // text.
    String status = get(obx(obrIndex, obxIndex), 11, 1);
    if (status.equalsIgnoreCase("I")) {
      return "Attente";
    } else if (status.equalsIgnoreCase("F")) {
      return "Final";
    } else if (status.equalsIgnoreCase("C")) {
      return "Comm.";
    }
    return status;
  }

  @Override
  public String getOBXEquipment(int obrIndex, int obxIndex) {
    Segment obx = obx(obrIndex, obxIndex);
    // OBX-18 component 2 when present, else component 1.
    String s = get(obx, 18, 2);
    return s.isEmpty() ? get(obx, 18, 1) : s;
  }

  @Override
  public List<String> getHeaders() {
    List<String> headers = new ArrayList<String>();
    // Distinct OBR-24 values in first-seen order; an empty header counts as a value too.
    for (int i = 0; i < getOBRCount(); i++) {
      String header = getObservationHeader(i, 0);
      if (!headers.contains(header)) {
        headers.add(header);
      }
    }
    return headers;
  }

  @Override
  public int getOBRCommentCount(int obrIndex) {
    Node order = order(obrIndex);
    return order == null ? 0 : order.comments.size();
  }

  @Override
  public String getOBRComment(int obrIndex, int commentNum) {
    Node order = order(obrIndex);
    return order == null ? "" : comment(order.comments, commentNum);
  }

  @Override
  public int getOBXCommentCount(int obrIndex, int obxIndex) {
    Node result = result(obrIndex, obxIndex);
    return result == null ? 0 : result.comments.size();
  }

  @Override
  public String getOBXComment(int obrIndex, int obxIndex, int comIdx) {
    Node result = result(obrIndex, obxIndex);
    return result == null ? "" : comment(result.comments, comIdx);
  }

  @Override
  public String getOBXUserCheck(int obrIndex, int obxIndex) {
    return get(obx(obrIndex, obxIndex), 13, 1);
  }

  @Override
  public String getPatientName() {
    // With either name empty, the result keeps the separating space.
    return getFirstName() + " " + getLastName();
  }

  @Override
  public String getFirstName() {
    // PID-5 is family^given, so component 2 is the first name.
    return get(getPid(), 5, 2);
  }

  @Override
  public String getLastName() {
    return get(getPid(), 5, 1);
  }

  @Override
  public String getDOB() {
    return formatDateTime(get(getPid(), 7, 1));
  }

  @Override
  public String getAge() {
    // "N/A" when PID-7 yields no date; a birth time makes getDOB longer, and the date-only pattern
    // reads its leading date.
    Date dob = UtilDateUtilities.getDateFromString(getDOB(), "yyyy-MM-dd");
    if (dob == null) {
      return "N/A";
    }
    String serviceD = getServiceDate();
    // getServiceDate is "yyyy-MM-dd HH:mm" when OBR-7 has minutes, which the seconds pattern
    // rejects, so the date-only pattern reads its leading yyyy-MM-dd. If both fail, null is passed
    // and calcAgeAtDate counts to today.
    Date serviceDate = UtilDateUtilities.StringToDate(serviceD);
    if (serviceDate == null) {
      serviceDate = UtilDateUtilities.getDateFromString(serviceD, "yyyy-MM-dd");
    }
    return UtilDateUtilities.calcAgeAtDate(dob, serviceDate);
  }

  @Override
  public String getSex() {
    return get(getPid(), 8, 1);
  }

  @Override
  public String getHealthNum() {
    Segment pid = getPid();
    // The id of the first PID-3 repetition whose component 4 or 5 passes isHealthAuthority.
    for (int r = 0; r < reps(pid, 3); r++) {
      if (isHealthAuthority(get(pid, 3, r, 4, 1)) || isHealthAuthority(get(pid, 3, r, 5, 1))) {
        return get(pid, 3, r, 1, 1);
      }
    }
    // No repetition names a health authority, so PID-2 is used.
    return get(pid, 2, 1);
  }

  @Override
  public String getFileNum() {
    Segment pid = getPid();
    String healthNum = getHealthNum();
    JoinList ids = new JoinList(", ");
    // Each PID-3 id other than the health number, in order; any id equal to it is left out too.
    for (int r = 0; r < reps(pid, 3); r++) {
      String id = get(pid, 3, r, 1, 1);
      if (!id.equals(healthNum)) {
        ids.add(id);
      }
    }
    return ids.toString();
  }

  @Override
  public String getHomePhone() {
    return get(getPid(), 13, 1);
  }

  @Override
  public String getWorkPhone() {
    return get(getPid(), 14, 1);
  }

  @Override
  public String getPatientLocation() {
    // Read from MSH-4, the sending facility.
    return get(getMsh(), 4, 1);
  }

  @Override
  public String getServiceDate() {
    // OBR-7 of the first order; "" when there is none.
    return formatDateTime(get(obr(0), 7, 1));
  }

  @Override
  public String getOrderStatus() {
    // Walks orders in sequence: the first C gives "C" and the first status that is neither F nor
    // X, empty included, gives "P". All F or X, or no orders, gives "F".
    for (Node order : orders()) {
      String s = get(order.segment, 25, 1);
      if (s.equals("C")) {
        return "C";
      } else if (!s.equals("F") && !s.equals("X")) {
        return "P";
      }
    }
    return "F";
  }

  @Override
  public int getOBXFinalResultCount() {
    int count = 0;
    for (int i = 0; i < getOBRCount(); i++) {
      for (int j = 0; j < getOBXCount(i); j++) {
        if (getOBXResultStatus(i, j).equals("Final")) {
          count++;
        }
      }
    }
    return count;
  }

  @Override
  public String getClientRef() {
    return get(obr(0), 16, 1);
  }

  @Override
  public String getAccessionNum() {
    Node order = order(0);
    // The ORC that came before the first OBR.
    Segment orc = order == null ? null : order.orc;
    String placer = get(orc, 2, 1);
    String filler = get(orc, 3, 1);
    // Duplicates are kept out, so placer and filler both "A123" give "A123".
    JoinList numbers = new JoinList(", ").setNoDuplicate(true);
    numbers.add(placer.isEmpty() ? get(obr(0), 2, 1) : placer);
    numbers.add(filler.isEmpty() ? get(obr(0), 3, 1) : filler);
    // MSH-10 is the answer only when the list holds nothing.
    return numbers.size() == 0 ? get(getMsh(), 10, 1) : numbers.toString();
  }

  @Override
  public String getDocName() {
    return names(obr(0), 16);
  }

  @Override
  public String getCCDocs() {
    return names(obr(0), 28);
  }

  @Override
  public ArrayList<String> getDocNums() {
    Segment obr = obr(0);
    // OBR-16.1, then each OBR-28 id, each kept once.
    JoinList ids = new JoinList(", ").setNoDuplicate(true);
    ids.add(get(obr, 16, 1));
    for (int r = 0; r < reps(obr, 28); r++) {
      ids.add(get(obr, 28, r, 1, 1));
    }
    return new ArrayList<String>(ids.toList());
  }

  @Override
  public String audit() {
    return "";
  }

  @Override
  public String getSpecimenName(int obrIndex) {
    Node order = order(obrIndex);
    // SPM-7.2 of the SPM attached to that order; "" when it has none.
    return order == null ? "" : get(order.specimen, 7, 2);
  }

  @Override
  public String[] getDspLines() {
    orders();
    List<String> lines = new ArrayList<String>();
    for (Segment segment : segments) {
      if (segment.getName().equals("DSP")) {
        // DSP-3 is read untrimmed, so leading spaces of a display line are kept, and characters
        // become HTML entities: "A < B" gives "A &lt; B".
        lines.add(Utils.replaceCharToHtmlChar(raw(segment, 3, 0, 1, 1)));
      }
    }
    return lines.toArray(new String[0]);
  }

  @Override
  public String getPdfFromObx55(int obxIndex) {
    String s = "";
    // The argument picks an order, not a result; among that order's results, the last one with
    // value type ED wins.
    Node order = order(obxIndex);
    if (order != null) {
      for (Node result : order.results) {
        if (get(result.segment, 2, 1).equals("ED")) {
          // OBX-5.5, the data component of an ED value, untrimmed.
          s = raw(result.segment, 5, 0, 5, 1);
        }
      }
    }
    return s;
  }

  @Override
  public String getPerformingOrganisation(int obrIndex, int obxIndex) {
    // OBX-23.1 of the result.
    return get(obx(obrIndex, obxIndex), 23, 1);
  }
}
