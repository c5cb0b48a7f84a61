/*
 * Batch-converts HL7 lab result files under one fixed base folder into HTML and PDF files written
 * beside them. main gathers matching files from the base folder and one level of subfolders, reads
 * each as text and asks one shared Doit for a MessageHandler to collect accession numbers. It then
 * asks Doit for HTML and hands that HTML to htmlToPdf, which cleans it into well-formed XML and
 * renders it with the xhtmlrenderer ITextRenderer. The collected accession numbers are printed
 * once at the end.
 */
package ca.ralvivio.readhl7;

import ca.ralvivio.readhl7.tools.JoinList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.resource.XMLResource;

public class Main {

	public static void main(String[] args) {

		String dir = "//Users/testuser/labo_test/";
		File dirFile = new File(dir);
		// This filter accepts every entry, so both plain files and subfolders reach the loop
		// below, which does the real filtering.
		File[] files = dirFile.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
		});

		List<File> lstFiles = new ArrayList<File>();
		// when set, only the file with this exact name is processed
		final String toDo = null;
		
		// Only one level is scanned: a subfolder's entries are filtered by name but not descended
		// into. A top-level file qualifies when its lower-cased name ends in hl7 or hl7s, as
		// LAB.HL7 or x.hl7s do.
		for (File hl7File : files) {
			if (hl7File.isDirectory()) {
				File[] hl7Files = hl7File.listFiles(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						return (name.toLowerCase().endsWith("hl7") || name.toLowerCase().endsWith("hl7s")) && toDo == null || name.equals(toDo);
					}
				});
				for (File hl7File2 : hl7Files) {
					lstFiles.add(hl7File2);
				}
				
			} else {
				if ((hl7File.getName().toLowerCase().endsWith("hl7") || hl7File.getName().toLowerCase().endsWith("hl7s")) && (toDo == null || hl7File.getName().equals(toDo))) 
					lstFiles.add(hl7File);
			}
		}
		
		String[] name = new String[lstFiles.size()];
		int k = 0;
		for (File file : lstFiles) {
			name[k++] = file.getAbsolutePath();
		}
		
		boolean doprocess = false;

		// The separator ',' pairs with the (' and ') printed around jl at the end, so a list
		// joined with it reads as a quoted, comma-separated list.
		JoinList jl = new JoinList("',\'");

		boolean doPdf = true;
		Doit d = new Doit();
		
		for (String fileName : name) {
			String hl7Body = "";
			File file = null;
			InputStream is = null;
			BufferedReader br = null;
			
			file = new File(fileName);
			try {
				
				// prepare charset
				
				is = new FileInputStream(file);
				// Files are read as UTF-8 unless the path contains one of the listed markers; a
				// path such as /data/CHUL_a.hl7 is read as ISO-8859-1.
				String charset = (!fileName.contains("_LABRES") && !fileName.contains("/HCV_") && !fileName.contains("/CHUL_") && !fileName.contains("/CCR_") && !fileName.contains("/RAD-") && !fileName.contains("/IUCPQ_") && !fileName.contains("/15147/") && !fileName.contains("/HSFA_") && !fileName.contains("/_2021") && !fileName.contains("/PORT_")) 
						 ? "UTF8" : "ISO8859_1";
				int BUFFER_SIZE = 8192;
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset), BUFFER_SIZE);
				String str = null;
				StringBuilder strBd = new StringBuilder();
				// readLine accepts \n, \r or \r\n as line ends, so segments split by carriage
				// returns come out joined by \n, with a \n after the last.
				while ((str = br.readLine()) != null) {
					strBd.append(str + "\n");
				}
				hl7Body = strBd.toString();
				// A file that could not be read is skipped after the finally below.
				doprocess = true;
			} catch (IOException ie) {
				doprocess = false;
				ie.printStackTrace();
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}			
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}			
			}
			if (!doprocess) continue;
			
			{
				// Only the text before the first comma is kept, trimmed: "A123 , B9" adds "A123".
				// A null handler adds nothing.
				MessageHandler handler = d.getHandler(hl7Body);
				if(handler != null)
				{
					String an = handler.getAccessionNum();
					String[] split = an.split(",");
					jl.add(split[0].trim());
				}
			}

			String htmlText = null;
			try {
				System.out.println("DOING: " + fileName);
				htmlText = d.getHtmlFromHl7(hl7Body, fileName).replace("%-", "__PC-").replace("#-", "__NB-");
				// Output paths keep fileName's part below the base folder, cut at the length of
				// dirFile's path, which java.io.File gives without the doubled and trailing
				// slashes; a file ending in ".hl7" becomes "...2.html", one in ".hl7s" "...2.htmls".
				FileUtils.write(new File(dir + (fileName.substring(dirFile.getPath().length() + 1)).replace(".hl7", "2.html").replace(".HL7", "2.html")), htmlText, StandardCharsets.UTF_8, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// htmlText stays null when the conversion throws, which skips the PDF; if only the
			// HTML write fails, the PDF is still attempted.
			if (doPdf && htmlText != null) {
				try {
					byte[] htmlToPdf = htmlToPdf(htmlText);
					// The PDF keeps the input's full relative name plus a suffix: sub/a.hl7
					// becomes sub/a.hl7-OFYS.pdf under the base folder.
					FileUtils.writeByteArrayToFile(new File(dir + (fileName.substring(dirFile.getPath().length() + 1)) + "-OFYS.pdf"), htmlToPdf, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("('" + jl.toString() + "')");
	}
  
  
  /**
   * Greedy .* with DOTALL makes each match run from the first opening tag to the last closing tag
   * after it, across lines and any tags between.
   */
  private static Pattern patScript = Pattern.compile("<script.*</script>", Pattern.DOTALL);
  private static Pattern patDivClass = Pattern.compile("<div class=\"show-on-print-only\".*</div>", Pattern.DOTALL);
  
	// Escaped angle brackets are hidden behind placeholders while the HTML is unescaped,
	// then restored as XML-escaped text.
	private static String[] searchFor1 = { "&gt;" , "&lt;" , };
	private static String[] replaceBy1 = {  "GreaterThan" , "LowerThan" , };
	/**
	 * replaceEach does not rescan its own output, so the &lt; and &gt; produced here are not
	 * escaped again by the "&" entry.
	 */
	private static String[] searchFor2 = {  "LowerThan" , "GreaterThan" , "&" , };
	private static String[] replaceBy2 = {  StringEscapeUtils.escapeXml10( "<" ) , StringEscapeUtils.escapeXml10( ">" ) , StringEscapeUtils.escapeXml10( "&" ) , };
	  
  
  /**
   * The step order matters: if unescaping ran before the brackets are hidden, &lt; would become a
   * raw < that the XML parser reads as markup.
   */
  private static byte[] htmlToPdf( String html ) throws HtmlParsingException
  {
    try {
  		html = patScript.matcher( html ).replaceAll( "" );
  		html = html.replaceAll( "&quot;" , "" );
  		html = patDivClass.matcher( html ).replaceAll( "" );
  	 
  		// Example: "a &lt; b &amp; c" becomes "a LowerThan b &amp; c" here, "a LowerThan b & c"
  		// after unescaping, and "a &lt; b &amp; c" after the final replacement.
  		html = StringUtils.replaceEach( html , searchFor1 , replaceBy1 );
         
  		html = StringEscapeUtils.unescapeHtml4( html );
         
  		// Placeholders come back as &lt; and &gt;, and every bare & is escaped so the XML parser
  		// accepts it.
  		html = StringUtils.replaceEach( html , searchFor2 , replaceBy2 );
  	 
  		ByteArrayInputStream is = new ByteArrayInputStream( html.getBytes( "UTF-8" ) ); 
         
  		Document doc = XMLResource.load( is ).getDocument();
         
  		ITextRenderer renderer = new ITextRenderer(); 
         
  		renderer.setDocument( doc , null );
         
  		renderer.layout();
         
  		ByteArrayOutputStream os = new ByteArrayOutputStream( 8192 );
         
  		renderer.createPDF( os );
         
  		byte[] pdf = os.toByteArray();
         
  		return pdf;
    }
    catch( Exception e ) 
    {
  		// html holds the text as far as it got through the steps above, so the exception carries
  		// the exact input that failed.
  		throw new HtmlParsingException( e , html );
    }
  }
  
  
  public static class HtmlParsingException extends Exception
  {
	private static final long serialVersionUID = 1L;
	public String html;
  	
  	public HtmlParsingException( Throwable cause , String html )
  	{
  		super( cause );
  		
  		this.html = html;
  	}
  }


}
