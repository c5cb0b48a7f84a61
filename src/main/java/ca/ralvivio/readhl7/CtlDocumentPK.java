/*
 * Holds a two-part key made of a document number and a module name, for use as an equality and
 * hash key. Equality needs both parts present on both sides. The hash code is built from the same
 * two parts and kept after the first call.
 */
package ca.ralvivio.readhl7;

import java.io.Serializable;

public class CtlDocumentPK  implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Integer.MIN_VALUE marks the hash as not yet computed; once set, it is not recomputed, so
	 * setting either field after hashCode has run leaves the earlier value in place.
	 */
	protected int hashCode = Integer.MIN_VALUE;

	// Fields
	 
	private Integer documentNo;
	private String module;

	// Constructors

	/** default constructor */
	public CtlDocumentPK() {
	}

	/** constructor with id */
	public CtlDocumentPK(Integer documentNo, String module) {
		this.setDocumentNo(documentNo);
		this.setModule(module);
	}

	public Integer getDocumentNo() {
		return this.documentNo;
	}

	public void setDocumentNo(Integer documentNo) {
		this.documentNo = documentNo;
	}

	public String getModule() {
		return this.module;
	}

	public void setModule(String module) {
		this.module = module;
	}

     public boolean equals(Object obj) {
         if (null == obj) return false;
         if (!(obj instanceof CtlDocumentPK)) return false;
         else {
            CtlDocumentPK mObj = (CtlDocumentPK) obj;
             // Any null part on either side makes the keys unequal, even when an instance is
             // compared with itself.
             if ((null != this.getDocumentNo()) && (null != mObj.getDocumentNo())) {
				if (!this.getDocumentNo().equals(mObj.getDocumentNo())) {
					return false;
				}
				if ((null != this.getModule()) && (null != mObj.getModule())) {
					if (!this.getModule().equals(mObj.getModule())) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
             return true;
          }
     }
     
     public int hashCode() {
         // The text hashed is each part's hash followed by a colon, e.g. documentNo 7 with a
         // module whose hash is 99 gives "7:99:". A null part returns the identity hash instead,
         // and that value is not cached.
         if (Integer.MIN_VALUE == this.hashCode) {
            String sb = new String();
            
				if (null == this.getDocumentNo()) return super.hashCode();
				sb += new Integer(this.getDocumentNo().hashCode()).toString();
				sb += ":";
				if (null == this.getModule()) return super.hashCode();
				sb += new Integer(this.getModule().hashCode()).toString();
				sb += ":";
            this.hashCode = sb.hashCode();
          }
         return this.hashCode;
     }
}
