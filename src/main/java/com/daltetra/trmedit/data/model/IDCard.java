/*
 * Holds one identity document: a type code, a reference number and an expiry kept as epoch
 * milliseconds. The copy constructor duplicates all three fields. Two checks classify the type
 * code: one accepts D, I, C, P or C1, and a narrower one accepts only C, D or I.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;
import java.util.Date;

public class IDCard implements Serializable {

  private static final long serialVersionUID = -6918149747899552915L;

  private String documentType;
  private String referenceNumber;
  /**
   * Stored as milliseconds, so getExpirationDate returns a new Date on each call and callers
   * cannot change this field through it. An unset expiry reads as epoch zero.
   */
  private long   expirationDate;

  public IDCard() {
  }

  public IDCard(IDCard idCard) {
    // A null source leaves every field at its default, the same as the no-arg constructor.
    if(idCard == null) return;
    this.documentType = idCard.documentType;
    this.referenceNumber = idCard.referenceNumber;
    this.expirationDate = idCard.expirationDate;
  }

  public String getDocumentType() {
    return documentType;
  }

  public void setDocumentType(String documentType) {
    this.documentType = documentType;
  }

  public String getReferenceNumber() {
    // The stored value keeps its case; only what is read back is upper-cased.
    return referenceNumber != null ? referenceNumber.toUpperCase() : null;
  }

  public void setReferenceNumber(String referenceNumber) {
    this.referenceNumber = referenceNumber;
  }

  public Date getExpirationDate() {
    return new Date(expirationDate);
  }

  public void setExpirationDate(Date expirationDate) {
    this.expirationDate = expirationDate.getTime();
  }

  /**
   * documentType must be set before this call. "C1" is accepted here but not by isResident.
   */
  public boolean checkDNI() {
    return documentType.equals("D") ||
        documentType.equals("I") ||
        documentType.equals("C") ||
        documentType.equals("P") ||
        documentType.equals("C1");
  }

  public boolean isResident() {
    return documentType.equals("C") || documentType.equals("D") || documentType.equals("I");
  }
}
