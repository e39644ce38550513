/*
 * Carries the strings of a merchant payment request: order number and currency, merchant
 * identifiers, result and notification URLs, gateway URL, language, password, signature data and
 * signature version. It is a plain bean with a getter and setter per field and no logic, so
 * callers fill it field by field and read each value back unchanged.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;

public class TPVParams implements Serializable {
	
	/**
	 * Fixed so a serialized instance keeps deserializing while the field set stays compatible.
	 */
	private static final long serialVersionUID = 4980936269167039693L;
	
	/**
	 * Every field starts null and no setter checks format, length or emptiness, so a getter
	 * returns null until its setter runs and any string passed in is kept as is.
	 */
	private String orderNumber;
	private String currency;
	private String merchantName;
	private String merchantCode;
	private String merchantTerminal;
	private String merchantTransactionType;
	private String merchantCompanyCode;
	private String merchantPointOfSaleAgency;
	/**
	 * The ok and ko URLs, the notification URL and the gateway URL are stored as plain strings;
	 * nothing here parses or joins them.
	 */
	private String merchantUrlOk;
	private String merchantUrlKo;
	private String merchantUrlNotification;
	private String merchantWebCode;
	private String merchantConsumerLang;
	private String merchantUrlPaymentGateway;
	/**
	 * merchantPassword is an ordinary serializable field, so it is written out with the rest
	 * whenever an instance is serialized.
	 */
	private String merchantPassword;
	/**
	 * signature, merchantParameters and signatureVersion are only stored here; the class neither
	 * computes nor checks the signature, so keeping the three consistent with each other is up to
	 * the code that sets them.
	 */
	private String signature;
	private String merchantParameters;
	private String signatureVersion;
	
	public String getOrderNumber() {
		return orderNumber;
	}
	/**
	 * Setters only overwrite their own field with no side effects, so they can be called in any
	 * order and repeated calls keep the last value.
	 */
	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public String getMerchantCode() {
		return merchantCode;
	}
	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}
	public String getMerchantTerminal() {
		return merchantTerminal;
	}
	public void setMerchantTerminal(String merchantTerminal) {
		this.merchantTerminal = merchantTerminal;
	}
	public String getMerchantTransactionType() {
		return merchantTransactionType;
	}
	public void setMerchantTransactionType(String merchantTransactionType) {
		this.merchantTransactionType = merchantTransactionType;
	}
	public String getMerchantCompanyCode() {
		return merchantCompanyCode;
	}
	public void setMerchantCompanyCode(String merchantCompanyCode) {
		this.merchantCompanyCode = merchantCompanyCode;
	}
	public String getMerchantPointOfSaleAgency() {
		return merchantPointOfSaleAgency;
	}
	public void setMerchantPointOfSaleAgency(String merchantPointOfSaleAgency) {
		this.merchantPointOfSaleAgency = merchantPointOfSaleAgency;
	}
	public String getMerchantUrlOk() {
		return merchantUrlOk;
	}
	public void setMerchantUrlOk(String merchantUrlOk) {
		this.merchantUrlOk = merchantUrlOk;
	}
	public String getMerchantUrlKo() {
		return merchantUrlKo;
	}
	public void setMerchantUrlKo(String merchantUrlKo) {
		this.merchantUrlKo = merchantUrlKo;
	}
	public String getMerchantUrlNotification() {
		return merchantUrlNotification;
	}
	public void setMerchantUrlNotification(String merchantUrlNotification) {
		this.merchantUrlNotification = merchantUrlNotification;
	}
	public String getMerchantWebCode() {
		return merchantWebCode;
	}
	public void setMerchantWebCode(String merchantWebCode) {
		this.merchantWebCode = merchantWebCode;
	}
	public String getMerchantConsumerLang() {
		return merchantConsumerLang;
	}
	public void setMerchantConsumerLang(String merchantConsumerLang) {
		this.merchantConsumerLang = merchantConsumerLang;
	}
	public String getMerchantUrlPaymentGateway() {
		return merchantUrlPaymentGateway;
	}
	public void setMerchantUrlPaymentGateway(String merchantUrlPaymentGateway) {
		this.merchantUrlPaymentGateway = merchantUrlPaymentGateway;
	}
	public String getMerchantPassword() {
		return merchantPassword;
	}
	public void setMerchantPassword(String merchantPassword) {
		this.merchantPassword = merchantPassword;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getMerchantParameters() {
		return merchantParameters;
	}
	public void setMerchantParameters(String merchantParameters) {
		this.merchantParameters = merchantParameters;
	}
	public String getSignatureVersion() {
		return signatureVersion;
	}
	public void setSignatureVersion(String signatureVersion) {
		this.signatureVersion = signatureVersion;
	}
	

}
