/*
 * Groups unrelated static helpers: running an external command while two StreamGobbler threads
 * drain its output into the shared logger, date and day-count formatting, properties and text file
 * I/O, recursive folder copy and delete, zip extraction and store-level zip creation, accent
 * stripping, and entity or escape-text substitution. The character tables are built once in the
 * static initializer into parallel arrays that the replace methods pass to
 * StringUtils.replaceEach. decodeBase64 turns Base64 text into a byte-preserving string that
 * savePdfFile writes back as bytes, only inside the given folder. Every method logs through the
 * one static SimpleLogger.
 */
package ca.ralvivio.readhl7.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.ga.log.ro.DebugLevel;
import org.ga.log.ro.SimpleLogger;

public class Utils {

    /**
     * Sets the level on the static logger shared by every method, so constructing any instance
     * changes logging for all callers, static ones included.
     */
    public Utils() {
        log.setDebugLevel(DebugLevel.L4_INFO);
    }
    
    /**
     * Static, so it exists from class load, before any constructor runs, and the StreamGobbler
     * threads log through this same instance.
     */
    protected static SimpleLogger log = new SimpleLogger(Utils.class);

    /**
     * Runs processToExecute as a command, the first element being the program and the rest its
     * arguments. Returns true only when the process starts and exits with status 0; any exception,
     * including interruption while waiting, is logged and gives false.
     */
    public boolean doProcess(String[] processToExecute, String pswd) {

        log.entry("doProcess");

        boolean ok = true;

        try {
            // The array is copied into a list for ProcessBuilder; an empty array makes start
            // throw, which lands in the catch and returns false.
            List<String> cmds = new ArrayList<>();
            for (String element : processToExecute) {
                cmds.add(element);
            }
            ProcessBuilder builder = new ProcessBuilder(cmds);
            Process proc = builder.start();
            log.debugObject("proc", proc);

            // Both pipes are drained on their own threads before waitFor; a child that filled an
            // undrained pipe buffer would block, and waitFor would never return. Error lines get
            // an empty prefix and are logged as ">text", output lines as "OUTPUT>text".
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "");

            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "OUTPUT");

            errorGobbler.start();
            outputGobbler.start();

            // Blocks until the child exits. The gobbler threads are not joined, so the last lines
            // they log may appear after this method has returned.
            int exitVal = proc.waitFor();
            if (exitVal == 0) {
                log.info("");
                log.info(" PROCESS ENDED WITH NO ERROR.");
                log.info("");
            } else {
                log.info("");
                log.info("* * * ERROR * * *");
                log.info("");
                log.error("* * * PROCESS ENDED WITH AN ERROR * * *");
                log.error("* * * Value returned by the process: " + exitVal);
                log.info("");
                ok = false;
            }
        } catch (Exception e) {
            log.info("");
            log.error("* * * PROCESS ENDED WITH AN ERROR * * *");
            log.error("* * * " + (e.getMessage() == null ? "NO ERROR MESSAGE..." : e.getMessage())
                    + (e.getCause() == null ? "" : " CAUSE: " + e.getCause().getMessage()));
            log.info("");
            ok = false;
        }
        return ok;

    }

    /**
     * Copies one child stream to the log line by line until the stream ends when the process
     * closes it; as its own thread it lets stdout and stderr be consumed at the same time.
     */
    private static class StreamGobbler extends Thread {

        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type) {
            this.is = is;
            this.type = type;
        }

        @Override
        public void run() {

            log.entry("StreamGobbler.run");

            // Decodes the child's bytes with the platform default charset.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    log.info(type + ">" + line);
                }
            } catch (IOException ioe) {
                log.fatalException(ioe);
            }
        }
    }
    
    /**
     * Formats epoch milliseconds in the local time zone as yyyyMMddHHmm (12 characters) or, with
     * separators, as yyyy/MM/dd: HHHmm, with a literal H between hour and minute. zipToStore uses
     * the compact form as a rename suffix.
     */
    public static String ttoc(long l, boolean withSeparator) {
        String s = "";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(l);
        // Calendar.MONTH is zero-based, hence the +1; padL turns a single digit such as 7 into 07
        // so each field keeps two characters.
        s = new StringBuffer(10).append(String.valueOf(c.get(Calendar.YEAR))).
                append(withSeparator ? "/" : "").
                append(padL(c.get(Calendar.MONTH) + 1, 2)).append(withSeparator ? "/" : "").
                append(padL(c.get(Calendar.DAY_OF_MONTH), 2)).append(withSeparator ? ": " : "").
                append(padL(c.get(Calendar.HOUR_OF_DAY), 2)).append(withSeparator ? "H" : "").
                append(padL(c.get(Calendar.MINUTE), 2)).toString();
        return s;
    }

    /**
     * Returns yyyyMMdd in the calendar's own time zone, or an empty string when c is null.
     */
    public static String dtos(Calendar c) {
        String s = "";
        if (c != null) {
            s = String.valueOf(c.get(Calendar.YEAR))
                    + padL(c.get(Calendar.MONTH) + 1, 2)
                    + padL(c.get(Calendar.DAY_OF_MONTH), 2);
        }
        return s;
    }

    /**
     * Adds leading zeros up to toLength: with toLength 2, 7 becomes "07" and 12 stays "12".
     */
    public static String padL(int numberToPad, int toLength) {
        String stringToPad = "" + numberToPad;
        while (stringToPad.length() < toLength) {
            stringToPad = "0" + stringToPad;
        }
        return stringToPad;
    }

    /**
     * Returns an empty Properties when the file does not exist; if loading fails part way, the
     * error is logged and whatever was read before the failure is returned. Never returns null.
     */
    public static Properties getPropertiesFromFile(File f) {
        log.entry("getPropertiesFromFile");

        Properties prop = new Properties();
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                prop.load(fis);
            } catch (FileNotFoundException e) {
                log.fatalException(e);
            } catch (IOException e) {
                log.fatalException(e);
            } finally {
                // Close failures are ignored so they cannot replace the loaded result.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return prop;
    }

    /**
     * Overwrites propFile with props; Properties.store also writes a timestamp comment line before
     * the entries. Errors are logged, not thrown, so callers cannot tell whether the write
     * happened.
     */
    public static void setPropertiesToFile(File propFile, Properties props) {
        log.entry("setPropertiesToFile");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(propFile);
            props.store(fos, "");
            fos.close();
        } catch (IOException e) {
            log.errorException(e);
        } finally {

            // The close inside the try covers the normal path; this one matters when store throws,
            // and closing an already closed stream has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Reads the file named s one character at a time with the platform default charset and returns
     * its whole text. Returns null if it cannot be opened or read; a missing file also prints a
     * message to standard error.
     */
    public static String fileToStr(String s) {
        StringBuffer buf = new StringBuffer();
        Reader in = null;

        try {
            in = new FileReader(s);
            for (int i = in.read(); i > -1; i = in.read()) {
                char c = (char) i;
                buf.append(c);
            }
            in.close();
        } catch (FileNotFoundException fileProblem) {
            // in is still null when the FileReader constructor failed, so this close throws and
            // the empty catch absorbs it, leaving the null return in place.
            try {
                in.close();
            } catch (Exception e) {
            }
            System.err.println("File not found");
            return null;
        } catch (IOException ioProblem) {
            try {
                in.close();
            } catch (Exception e) {
            }
            return null;
        }
        return buf.toString();
    }

    /**
     * Deletes the contents of path recursively, then path itself, and returns whether path was
     * removed and, with keepdir, recreated. A path that does not exist returns true. Child
     * failures are not reported, but they leave path non-empty, so path.delete fails and false
     * comes back.
     */
    public static boolean deleteDirectory(File path, boolean keepdir) {

        boolean result = true;

        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File element : files) {
                    if (element.isDirectory()) {
                        // keepdir is passed down, so with keepdir true every subfolder is also
                        // deleted and recreated empty, leaving the folder tree with no files.
                        deleteDirectory(element, keepdir);
                    } else {
                        element.delete();
                    }
                }
            }
            // When path is a plain file, listFiles returns null and only this delete runs.
            result = path.delete();
            if (result && keepdir) {
                result = path.mkdir();
            }
        }
        return result;
    }

    /**
     * Copies a file or a folder tree, creating missing destination folders on the way. The result
     * is true only when no copy failed and the last one succeeded; an empty source folder returns
     * false, since ok is never set in that case.
     */
    public static boolean copyDirectory(File srcPath, File dstPath) {
        int err = 0;
        boolean ok = false;
        if (srcPath.isDirectory()) {
            if (!dstPath.exists()) {
                dstPath.mkdir();
            }

            // list returns bare names, so each is rebuilt against both the source and destination
            // folders for the recursive call.
            String[] files = srcPath.list();
            for (String file : files) {
                ok = copyDirectory(new File(srcPath, file), new File(dstPath, file));
                if (!ok) {
                    err++;
                }
            }
        } else {
            ok = copy(srcPath, dstPath);
            if (!ok) {
                err++;
            }
        }

        return (ok && (err == 0));
    }

    /**
     * Copies one file's bytes through NIO channels; FileOutputStream creates or truncates the
     * destination, and transferFrom writes from position 0 up to the source size. Any I/O error is
     * logged and gives false.
     */
    public static boolean copy(File srcFile, File destFile) {
        boolean ok = false;

        FileChannel srcChannel = null;
        FileChannel destChannel = null;
        try {
            srcChannel = new FileInputStream(srcFile).getChannel();
            destChannel = new FileOutputStream(destFile).getChannel();
            destChannel.transferFrom(srcChannel, 0, srcChannel.size());
            ok = true;
        } catch (IOException e) {
            log.fatalException(e);
        } finally {
            // Closing a channel also closes the stream it came from; each is closed in its own try
            // so a failure on one does not skip the other.
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException ex) {
                   log.fatalException(ex);
                }
            }
            if (destChannel != null) {
                try {
                    destChannel.close();
                } catch (IOException ex) {
                    log.fatalException(ex);
                }
            }
        }
        return ok;
    }

    /**
     * Extracts every entry of zipname as a file under pathToUnzipTo and returns true once the
     * whole archive has been processed; an I/O error prints the stack trace and gives false.
     * Folder entries are created as folders; any other entry's parent folder must already exist.
     */
    public static boolean uncompress(File zipname, String pathToUnzipTo) {
        boolean ok = false;

        try (ZipFile zipFile = new ZipFile(zipname)) {

            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                System.out.println("Unzipping: " + zipEntry.getName());

                // Skip entries that would land outside the target folder
                File target = new File(pathToUnzipTo + "/" + zipEntry.getName());
                // Both sides are canonicalized, so ".." and "." are resolved first; requiring the
                // base plus a separator as prefix rejects an entry such as "../x", which resolves
                // beside the base, and a sibling folder whose name merely starts with the base
                // name.
                if (!target.getCanonicalPath().startsWith(
                        new File(pathToUnzipTo).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }

                // 2048 bytes is both the read chunk and the output buffer size.
                byte[] buffer = new byte[2048];

                try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                        FileOutputStream fos = new FileOutputStream(target);
                        BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length)) {
                    int size;
                    while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                }
            }
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ok;
    }
    
    /**
     * Stores, without compression, every file directly in dir whose name ends with fileExt into
     * zipfile; subfolders are skipped, not descended. An existing zipfile is first renamed with a
     * yyyyMMddHHmm suffix, so out.zip becomes out, then the 12 timestamp digits, then .zip, and
     * the older archive is kept.
     */
    public static void zipToStore(String dir, String fileExt, String zipfile)
            throws IOException, IllegalArgumentException {
        // Check that the directory is a directory, and get its contents
        File d = new File(dir);
        if (!d.isDirectory()) {
            throw new IllegalArgumentException("Not a directory:  " + dir);
        }

        // Check if the zipfile already exists
        File theZipFile = new File(zipfile);
        if (theZipFile.exists()) {
            Calendar now = Calendar.getInstance();
            String path = theZipFile.getParent();
            // The name must contain .zip; otherwise indexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException. Everything from the first .zip onward is dropped
            // before the suffix is added.
            String name = theZipFile.getName().substring(0, theZipFile.getName().indexOf(".zip"));
            theZipFile.renameTo(new File(path + "/" + name + ttoc(now.getTimeInMillis(),false) + ".zip"));
        }

        FileFilter filter = new FileFilter(fileExt);

        // list may return names in any order, and entries are added in that order.
        String[] entries = d.list(filter);

        // Create a buffer for reading the files
        byte[] buffer = new byte[4096];

        // Create the ZIP file
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile))) {

            // Level 0 turns compression off, so the archive holds the file bytes uncompressed.
            out.setLevel(0);

            // Compress the files
            for (String entrie : entries) {
                File f = new File(d, entrie);

                // Do not include directories
                if (f.isDirectory()) {
                    continue;
                }

                try (FileInputStream in = new FileInputStream(f)) { // Stream to read file

                    // The entry name is the whole path built from dir, so the archive repeats the
                    // dir prefix; dir "in" and file "a.txt" give entry "in/a.txt" where the
                    // separator is /.
                    ZipEntry entry = new ZipEntry(f.getPath()); // Make a ZipEntry

                    out.putNextEntry(entry); // Store entry

                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                }
            }
        }
    }

    /**
     * Same store-level archiving as the folder variant, but for an explicit list of names resolved
     * against the zip file's own folder. A missing name makes FileInputStream throw
     * FileNotFoundException out of the method.
     */
    public static void zipToStore(String[] entries, String zipfile)
            throws IOException, IllegalArgumentException {

        // Check if the zipfile already exists
        File theZipFile = new File(zipfile);
        if (theZipFile.exists()) {
            Calendar now = Calendar.getInstance();
            String path = theZipFile.getParent();
            String name = theZipFile.getName().substring(0, theZipFile.getName().indexOf(".zip"));
            theZipFile.renameTo(new File(path + "/" + name + ttoc(now.getTimeInMillis(),false) + ".zip"));
        }

        // Entries are resolved against the folder of the zip file
        File d = theZipFile.getParentFile();
 
        // Create a buffer for reading the files
        byte[] buffer = new byte[4096];

        // Create the ZIP file
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile))) {

            out.setLevel(0);

            // Compress the files
            for (String entrie : entries) {
                File f = new File(d, entrie);

                // Do not include directories
                if (f.isDirectory()) {
                    continue;
                }

                try (FileInputStream in = new FileInputStream(f)) { // Stream to read file

                    // As in the folder variant, the entry name keeps the folder prefix from
                    // f.getPath().
                    ZipEntry entry = new ZipEntry(f.getPath()); // Make a ZipEntry

                    out.putNextEntry(entry); // Store entry

                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                }
            }
        }
    }

    /**
     * Accepts names by a case-sensitive suffix test; an empty ext accepts every name.
     */
    static class FileFilter implements FilenameFilter {

        String ext = "";

        public FileFilter(String s) {
            ext = s;
        }

        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(ext));
        }
    }
    
    /**
     * Must match the whole input: one to four ASCII digits.
     */
    static String expression2Numeric = "[0-9]{1,4}";
    static Pattern pattern2Numeric = Pattern.compile(expression2Numeric);

    /**
     * True only if no is 1 to 4 digits: "5" and "0930" pass; "12345", "", "-1" and "1:30" fail. A
     * null input throws NullPointerException.
     */
    public static boolean isMinute(String no) {
        CharSequence inputStr = no;
        Matcher matcher = pattern2Numeric.matcher(inputStr);
        return matcher.matches();
    }


    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; the long literals keep the product in long arithmetic.
     */
    static long MILLISECOND_PER_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Only capital letters are listed, so lowercase accented letters pass through removeAccent
     * unchanged.
     */
    static Pattern aPattern = Pattern.compile("[ÀÂ]");
    static Pattern ePattern = Pattern.compile("[ÉÈÊË]");
    static Pattern iPattern = Pattern.compile("[ÎÏ]");
    static Pattern oPattern = Pattern.compile("[ÔÖ]");
    static Pattern uPattern = Pattern.compile("[ÙÛ]");
    static Pattern cPattern = Pattern.compile("[Ç]");

    /**
     * Replaces the listed accented capitals with their base letter, one pattern after another. Any
     * exception, including the NullPointerException for a null s, yields an empty string.
     */
    public static String removeAccent(String s) {

        try {
            s = aPattern.matcher(s).replaceAll("A");
            s = ePattern.matcher(s).replaceAll("E");
            s = iPattern.matcher(s).replaceAll("I");
            s = oPattern.matcher(s).replaceAll("O");
            s = uPattern.matcher(s).replaceAll("U");
            s = cPattern.matcher(s).replaceAll("C");
        } catch (Exception e) {
            s = "";
        }
        return s;
    }

    public static String toUpperRemoveAccent(String s) {

        try {
            // Upper-casing first turns lowercase accented letters into the capitals removeAccent
            // knows; a null s becomes an empty string, which removeAccent returns unchanged.
            s = s.toUpperCase();
        } catch (Exception e) {
            s = "";
        }

        s = removeAccent(s);
        return s;
    }

    /**
     * Friday returns 3, Saturday returns 2, and every other day returns 1, for the current date in
     * the default time zone.
     */
    public static int getJrAbsent() {
        Calendar today = Calendar.getInstance();
        int todayI = today.get(Calendar.DAY_OF_WEEK);
        int noJr = 1;
        if (todayI == Calendar.FRIDAY) {
            noJr = 3;
        } else if (todayI == Calendar.SATURDAY) {
            noJr = 2;
        }
        return noJr;
    }

    /**
     * Same day-of-week rule and results as getJrAbsent.
     */
    public static int getJrOnCall() {
        Calendar today = Calendar.getInstance();
        int todayI = today.get(Calendar.DAY_OF_WEEK);
        int noJr = 1;
        if (todayI == Calendar.FRIDAY) {
            noJr = 3;
        } else if (todayI == Calendar.SATURDAY) {
            noJr = 2;
        }
        return noJr;
    }

    /**
     *
     * @param myCalendar =null -> today
     */
    public static long getDaysFrom1970(Calendar myCalendar) {

        // A given Calendar is truncated to midnight in place below, so the caller's instance loses
        // its time of day.
        long t;

        if (myCalendar == null) {
            myCalendar = Calendar.getInstance();
        }

        // Takes local midnight; fromTimeInMillis then counts whole days of milliseconds by
        // truncating division.
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);

        t = myCalendar.getTimeInMillis();

        return fromTimeInMillis(t);
    }

    /**
     * Values above Integer.MAX_VALUE are taken as milliseconds and turned into whole days by
     * truncating division; smaller values are returned as they are, as if already a day count.
     * E.g. 1,641,600,000,000 ms exceeds 2,147,483,647 and gives 1,641,600,000,000 / 86,400,000 =
     * 19000.
     */
    public static int fromTimeInMillis(long timeInMillis) {
        if (timeInMillis > Integer.MAX_VALUE) {
            timeInMillis = timeInMillis / MILLISECOND_PER_DAY;
        }
        return (int) timeInMillis;
    }
    
    /**
     * Maps each single-character key to its HTML named entity; the static block copies it into the
     * parallel arrays used for replacement.
     */
    static final Map<String, String> mapCode = new HashMap<String, String>(100);
    static final Map<String, String> mapCode2 = new HashMap<String, String>(20);

    /**
     * Parallel arrays: index k of specChar, htmlChar and utf8Char all describe the same character.
     */
    static final String[] specChar, htmlChar, utf8Char;

    static final Map<String, String> mapSpCode;
    static final String[] specSpChar, htmlSpChar, utf8SpChar;

    static {

        // HTML Characters
        // Mathematical symbols
        mapCode.put("<", "&lt;");      // less than sign, U+003C ISOnum

        mapCode.put("\u2264", "&le;");      // LESS-THAN OR EQUAL TO, U+2264 ISOtech
        mapCode.put(">", "&gt;");      // greater than sign, U+003E ISOnum

        mapCode.put("\u2265", "&ge;");      // GREATER-THAN OR EQUAL TO, U+2265 ISOtech
        mapCode.put("\u2260", "&ne;");      // NOT EQUAL TO, U+2260 ISOtech

        // ISO 8859-1 Characters
        // Latin-1 Symbols       
        mapCode.put("\u00a0", "&nbsp;");    //   no-break space = non-breaking space, U+00A0 ISOnum

        mapCode.put("\u00a1", "&iexcl;");   // inverted exclamation mark, U+00A1 ISOnum

        mapCode.put("\u00a2", "&cent;");   // cent sign, U+00A2 ISOnum

        mapCode.put("\u00a3", "&pound;");   // pound sign, U+00A3 ISOnum

        mapCode.put("\u00a4", "&curren;");   // currency sign, U+00A4 ISOnum

        mapCode.put("\u00a5", "&yen;");   // yen sign = yuan sign, U+00A5 ISOnum

        mapCode.put("\u00a6", "&brvbar;");   // broken bar = broken vertical bar, U+00A6 ISOnum

        mapCode.put("\u00a7", "&sect;");   // section sign, U+00A7 ISOnum

        mapCode.put("\u00a8", "&uml;");   // diaeresis = spacing diaeresis, U+00A8 ISOdia

        mapCode.put("\u00a9", "&copy;");   // copyright sign, U+00A9 ISOnum

        mapCode.put("\u00aa", "&ordf;");   // feminine ordinal indicator, U+00AA ISOnum

        mapCode.put("\u00ab", "&laquo;");   // left-pointing double angle quotation mark = left pointing guillemet, U+00AB ISOnum

        mapCode.put("\u00ac", "&not;");   // not sign, U+00AC ISOnum

        mapCode.put("\u00ae", "&reg;");   // registered sign = registered trade mark sign, U+00AE ISOnum

        mapCode.put("\u00af", "&macr;");   // macron = spacing macron = overline = APL overbar, U+00AF ISOdia

        mapCode.put("\u00b0", "&deg;");   // degree sign, U+00B0 ISOnum

        mapCode.put("\u00b1", "&plusmn;");   // plus-minus sign = plus-or-minus sign, U+00B1 ISOnum

        mapCode.put("\u00b2", "&sup2;");   // superscript two = superscript digit two = squared, U+00B2 ISOnum

        mapCode.put("\u00b3", "&sup3;");   // superscript three = superscript digit three = cubed, U+00B3 ISOnum

        mapCode.put("\u00b4", "&acute;");   // acute accent = spacing acute, U+00B4 ISOdia

        mapCode.put("\u00b5", "&micro;");   // micro sign, U+00B5 ISOnum

        mapCode.put("\u00b6", "&para;");   // pilcrow sign = paragraph sign, U+00B6 ISOnum

        mapCode.put("\u00b7", "&middot;");   // middle dot = Georgian comma Greek middle dot, U+00B7 ISOnum

        mapCode.put("\u00b8", "&cedil;");   // cedilla = spacing cedilla, U+00B8 ISOdia

        mapCode.put("\u00b9", "&sup1;");   // superscript one = superscript digit one, U+00B9 ISOnum

        mapCode.put("\u00ba", "&ordm;");   // masculine ordinal indicator, U+00BA ISOnum

        mapCode.put("\u00bb", "&raquo;");   // right-pointing double angle quotation mark right pointing guillemet, U+00BB ISOnum

        mapCode.put("\u00bc", "&frac14;");   // vulgar fraction one quarter = fraction one quarter, U+00BC ISOnum

        mapCode.put("\u00bd", "&frac12;");   // vulgar fraction one half = fraction one half, U+00BD ISOnum

        mapCode.put("\u00be", "&frac34;");   // vulgar fraction three quarters = fraction three quarters, U+00BE ISOnum

        mapCode.put("\u00bf", "&iquest;");   // inverted question mark = turned question mark, U+00BF ISOnum
        // Latin-1 Letters

        mapCode.put("\u00c0", "&Agrave;");   // latin capital letter A with grave = latin capital letter A grave, U+00C0 ISOlat1

        mapCode.put("\u00c1", "&Aacute;");   // latin capital letter A with acute, U+00C1 ISOlat1

        mapCode.put("\u00c2", "&Acirc;");   // latin capital letter A with circumflex, U+00C2 ISOlat1

        mapCode.put("\u00c3", "&Atilde;");   // latin capital letter A with tilde, U+00C3 ISOlat1

        mapCode.put("\u00c4", "&Auml;");   // latin capital letter A with diaeresis, U+00C4 ISOlat1

        mapCode.put("\u00c5", "&Aring;");   // latin capital letter A with ring above = latin capital letter A ring, U+00C5 ISOlat1

        mapCode.put("\u00c6", "&AElig;");   // latin capital letter AE = latin capital ligature AE, U+00C6 ISOlat1

        mapCode.put("\u00c7", "&Ccedil;");   // latin capital letter C with cedilla, U+00C7 ISOlat1

        mapCode.put("\u00c8", "&Egrave;");   // latin capital letter E with grave, U+00C8 ISOlat1

        mapCode.put("\u00c9", "&Eacute;");   // latin capital letter E with acute, U+00C9 ISOlat1

        mapCode.put("\u00ca", "&Ecirc;");   // latin capital letter E with circumflex, U+00CA ISOlat1

        mapCode.put("\u00cb", "&Euml;");   // latin capital letter E with diaeresis, U+00CB ISOlat1

        mapCode.put("\u00cc", "&Igrave;");   // latin capital letter I with grave, U+00CC ISOlat1

        mapCode.put("\u00cd", "&Iacute;");   // latin capital letter I with acute, U+00CD ISOlat1

        mapCode.put("\u00ce", "&Icirc;");   // latin capital letter I with circumflex, U+00CE ISOlat1

        mapCode.put("\u00cf", "&Iuml;");   // latin capital letter I with diaeresis, U+00CF ISOlat1

        mapCode.put("\u00d0", "&ETH;");   // latin capital letter ETH, U+00D0 ISOlat1

        mapCode.put("\u00d1", "&Ntilde;");   // latin capital letter N with tilde, U+00D1 ISOlat1

        mapCode.put("\u00d2", "&Ograve;");   // latin capital letter O with grave, U+00D2 ISOlat1

        mapCode.put("\u00d3", "&Oacute;");   // latin capital letter O with acute, U+00D3 ISOlat1

        mapCode.put("\u00d4", "&Ocirc;");   // latin capital letter O with circumflex, U+00D4 ISOlat1

        mapCode.put("\u00d5", "&Otilde;");   // latin capital letter O with tilde, U+00D5 ISOlat1

        mapCode.put("\u00d6", "&Ouml;");   // latin capital letter O with diaeresis, U+00D6 ISOlat1

        mapCode.put("\u00d7", "&times;");   // multiplication sign, U+00D7 ISOnum

        mapCode.put("\u00d8", "&Oslash;");   // latin capital letter O with stroke = latin capital letter O slash, U+00D8 ISOlat1

        mapCode.put("\u00d9", "&Ugrave;");   // latin capital letter U with grave, U+00D9 ISOlat1

        mapCode.put("\u00da", "&Uacute;");   // latin capital letter U with acute, U+00DA ISOlat1

        mapCode.put("\u00db", "&Ucirc;");   // latin capital letter U with circumflex, U+00DB ISOlat1

        mapCode.put("\u00dc", "&Uuml;");   // latin capital letter U with diaeresis, U+00DC ISOlat1

        mapCode.put("\u00dd", "&Yacute;");   // latin capital letter Y with acute, U+00DD ISOlat1

        mapCode.put("\u00de", "&THORN;");   // latin capital letter THORN, U+00DE ISOlat1

        mapCode.put("\u00df", "&szlig;");   // latin small letter sharp s = ess-zed, U+00DF ISOlat1

        mapCode.put("\u00e0", "&agrave;");   // latin small letter a with grave = latin small letter a grave, U+00E0 ISOlat1

        mapCode.put("\u00e1", "&aacute;");   // latin small letter a with acute, U+00E1 ISOlat1

        mapCode.put("\u00e2", "&acirc;");   // latin small letter a with circumflex, U+00E2 ISOlat1

        mapCode.put("\u00e3", "&atilde;");   // latin small letter a with tilde, U+00E3 ISOlat1

        mapCode.put("\u00e4", "&auml;");   // latin small letter a with diaeresis, U+00E4 ISOlat1

        mapCode.put("\u00e5", "&aring;");   // latin small letter a with ring above = latin small letter a ring, U+00E5 ISOlat1

        mapCode.put("\u00e6", "&aelig;");   // latin small letter ae = latin small ligature ae, U+00E6 ISOlat1

        mapCode.put("\u00e7", "&ccedil;");   // latin small letter c with cedilla, U+00E7 ISOlat1

        mapCode.put("\u00e8", "&egrave;");   // latin small letter e with grave, U+00E8 ISOlat1

        mapCode.put("\u00e9", "&eacute;");   // latin small letter e with acute, U+00E9 ISOlat1

        mapCode.put("\u00ea", "&ecirc;");   // latin small letter e with circumflex, U+00EA ISOlat1

        mapCode.put("\u00eb", "&euml;");   // latin small letter e with diaeresis, U+00EB ISOlat1

        mapCode.put("\u00ec", "&igrave;");   // latin small letter i with grave, U+00EC ISOlat1

        mapCode.put("\u00ed", "&iacute;");   // latin small letter i with acute, U+00ED ISOlat1

        mapCode.put("\u00ee", "&icirc;");   // latin small letter i with circumflex, U+00EE ISOlat1

        mapCode.put("\u00ef", "&iuml;");   // latin small letter i with diaeresis, U+00EF ISOlat1

        mapCode.put("\u00f0", "&eth;");   // latin small letter eth, U+00F0 ISOlat1

        mapCode.put("\u00f1", "&ntilde;");   // latin small letter n with tilde, U+00F1 ISOlat1

        mapCode.put("\u00f2", "&ograve;");   // latin small letter o with grave, U+00F2 ISOlat1

        mapCode.put("\u00f3", "&oacute;");   // latin small letter o with acute, U+00F3 ISOlat1

        mapCode.put("\u00f4", "&ocirc;");   // latin small letter o with circumflex, U+00F4 ISOlat1

        mapCode.put("\u00f5", "&otilde;");   // latin small letter o with tilde, U+00F5 ISOlat1

        mapCode.put("\u00f6", "&ouml;");   // latin small letter o with diaeresis, U+00F6 ISOlat1

        mapCode.put("\u00f7", "&divide;");   // division sign, U+00F7 ISOnum

        mapCode.put("\u00f8", "&oslash;");   // latin small letter o with stroke, = latin small letter o slash, U+00F8 ISOlat1

        mapCode.put("\u00f9", "&ugrave;");   // latin small letter u with grave, U+00F9 ISOlat1

        mapCode.put("\u00fa", "&uacute;");   // latin small letter u with acute, U+00FA ISOlat1

        mapCode.put("\u00fb", "&ucirc;");   // latin small letter u with circumflex, U+00FB ISOlat1

        mapCode.put("\u00fc", "&uuml;");   // latin small letter u with diaeresis, U+00FC ISOlat1

        mapCode.put("\u00fd", "&yacute;");   // latin small letter y with acute, U+00FD ISOlat1

        mapCode.put("\u00fe", "&thorn;");   // latin small letter thorn with,  U+00FE ISOlat1

        mapCode.put("\u00ff", "&yuml;");   // latin small letter y with diaeresis, U+00FF ISOlat1
        
        // All three arrays are filled in one pass over entrySet, so although HashMap order is
        // unspecified, the indices stay aligned.
        specChar = new String[mapCode.size()];
        htmlChar = new String[mapCode.size()];
        utf8Char = new String[mapCode.size()];
        int i = 0;
        for (Map.Entry<String, String> codes : mapCode.entrySet()) {
            specChar[i] = codes.getKey();
            htmlChar[i] = codes.getValue();
            // Each key is one character, so charAt(0) is the whole key.
            utf8Char[i] = getUnicodeCharacterOfChar(codes.getKey().charAt(0));
            i++;
        }
        
        // Holds the single space replacement used by replaceSpaceToThinHtmlChar.
        mapSpCode = new HashMap<String, String>(100);
        mapSpCode.put(" ", "&#8196;"); //  space
        specSpChar = new String[mapCode.size()];
        htmlSpChar = new String[mapCode.size()];
        utf8SpChar = new String[mapCode.size()];
        int j = 0;
        for (Map.Entry<String, String> codes : mapSpCode.entrySet()) {
            specSpChar[j] = codes.getKey();
            htmlSpChar[j] = codes.getValue();
            utf8SpChar[j] = getUnicodeCharacterOfChar(codes.getKey().charAt(0));
            j++;
        }
    }
       
    /**
     * replaceEach makes one pass and never re-scans inserted text, so an entity such as &lt; is
     * not changed again; a null s comes back as null.
     */
    public static String replaceCharToHtmlChar(String s) {      
        return StringUtils.replaceEach(s, specChar, htmlChar);
    }
    
     /**
      * Uses only the entry taken from mapSpCode.
      */
     public static String replaceSpaceToThinHtmlChar(String s) {      
        return StringUtils.replaceEach(s, specSpChar, htmlSpChar);
    }

    /**
     * Replaces each mapped character with its escape text from utf8Char, a literal backslash, then
     * u, then four lowercase hex digits, not with the character itself.
     */
    public static String replaceCharToEncodedChar(String s) {      
        return StringUtils.replaceEach(s, specChar, utf8Char);
    }
    
    /**
     * Builds that six-character text from the char code, zero-padded to four hex digits; a code of
     * 0xe9 yields backslash, u, 00e9.
     */
    private static String getUnicodeCharacterOfChar(char ch) {
        return String.format("\\u%04x", (int) ch);
    }
    
    /**
     * Decodes Base64 text and maps each byte to the char of the same value through ISO-8859-1,
     * which covers all 256 byte values, so getBytes with that charset in savePdfFile restores the
     * exact bytes. Returns an empty string if the charset exception is caught.
     */
    public static String decodeBase64(String encodedBytes) {
        try {
            byte[] decodedBytes = Base64.decodeBase64(encodedBytes);
            String result = new String(decodedBytes, "ISO-8859-1");
            return result;
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }
    
    /**
     * Decodes pdfData and writes it as nameFile under folder, creating the folder first. Returns
     * null when the folder cannot be created or the name resolves outside folder; otherwise
     * returns the File, which is never overwritten if it already exists and stays unwritten when
     * the data decodes to nothing or the write fails.
     */
    public static File savePdfFile(String folder, String nameFile, String pdfData) {
               
        boolean ok = false;
        try {
            // create the folder
            FileUtils.forceMkdir(new File(folder));
            ok = true;
        } catch (IOException e) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
        }
        
        if(ok) {
            File file = new File(folder + "/" + nameFile);
            // Checked before any write, so a nameFile such as "../x.pdf" yields null.
            if (!isInsideFolder(folder, file)) {
                return null;
            }
            if(!file.exists()) {
                // decode the pdf data
                String decodedString = decodeBase64(pdfData);
                // Empty decoded data, such as from an empty pdfData, writes nothing.
                if (!decodedString.isEmpty()) {
                    ok = false;
                    try {
                        FileUtils.writeByteArrayToFile(file, decodedString.getBytes("ISO-8859-1"));
                        ok = true;
                    } catch (IOException ex) {
                        Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            return file;
        }
        
        return null;
    }

    /**
     * Compares canonical paths; the trailing separator is added so that a folder /data/out does
     * not count as containing /data/outside/a.pdf. An I/O error while resolving counts as outside.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, e);
            return false;
        }
    }

}
