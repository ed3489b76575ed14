package com.zenrevan.mobileyes.objects;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The Class MobilEyesCallSettings.
 */
public class MobilEyesCallSettings {
	/**
	 * The Enum MobilEyesCmd.
	 */
	public static enum MobilEyesCmd {/** The list. */
	list, /** The sync. */
	sync, /** The update. */
	update, /** The insert. */
	insert, /** The detail. */
	detail
	}

	/** The Constant TO_UPDATE_STATUS. */
	public final static String TO_UPDATE_STATUS = "toupdate";

	/** The filters. */
	public String filters;

	/** The childs. */
	public Boolean	childs = true;

	/** The cmd. */
	public MobilEyesCmd	cmd		= MobilEyesCmd.list;

	/** The page items per. */
	public int pageItemsPer;

	/** The page number. */
	public int pageNumber;

	/** The date. */
	private String date;

	/** The status. */
	private String status;

	/** The id detail. */
	public long idDetail;

	/** The order. */
	public String order;

	/** The attributs. */
	public String attributs;

	/**
	 * Instantiates a new mobil eyes call settings.
	 */
	public MobilEyesCallSettings() {}

	/**
	 * Instantiates a new mobil eyes call settings.
	 *
	 * @param filters the filters
	 * @param order the order
	 * @param childs the childs
	 * @param pageItemsPer the page items per
	 * @param pageNumber the page number
	 * @param idDetail the id detail
	 */
	public MobilEyesCallSettings(String filters, String order, Boolean childs, int pageItemsPer, int pageNumber, long idDetail) {
		// cmd keeps its default list, and date and status stay null. A null childs replaces the
		// default true.
		this.filters = filters;
		this.childs = childs;
		this.pageItemsPer = pageItemsPer;
		this.pageNumber = pageNumber;
		this.order = order;
		this.idDetail = idDetail;
	}

	/**
	 * Sets the id detail.
	 *
	 * @param idDetail the new id detail
	 */
	public void setIdDetail(long idDetail) {
		this.idDetail = idDetail;
	}

	/**
	 * Gets the id detail.
	 *
	 * @return the id detail
	 */
	public long getIdDetail() {
		return idDetail;
	}

	/**
	 * Sets the command.
	 *
	 * @param cmd the new command
	 */
	public void setCommand(MobilEyesCmd cmd) {
		this.cmd = cmd;
	}

	/**
	 * Gets the command.
	 *
	 * @return the command
	 */
	public MobilEyesCmd getCommand() {
		return cmd;
	}

	/**
	 * Sets the filters.
	 *
	 * @param filters the new filters
	 */
	public void setFilters(String filters) {
		this.filters = filters;
	}

	/**
	 * Gets the filters.
	 *
	 * @return the filters
	 */
	public String getFilters() {
		return filters;
	}

	/**
	 * Sets the order.
	 *
	 * @param order the new order
	 */
	public void setOrder(String order) {
		this.order = order;
	}

	/**
	 * Gets the order.
	 *
	 * @return the order
	 */
	public String getOrder() {
		return order;
	}

	/**
	 * Sets the childs.
	 *
	 * @param childs the new childs
	 */
	public void setChilds(Boolean childs) {
		this.childs = childs;
	}

	/**
	 * Gets the childs.
	 *
	 * @return the childs
	 */
	public Boolean getChilds() {
		return childs;
	}

	/**
	 * Sets the page items per.
	 *
	 * @param pageItems the new page items per
	 */
	public void setPageItemsPer(int pageItems) {
		pageItemsPer = pageItems;
	}

	/**
	 * Gets the page items per.
	 *
	 * @return the page items per
	 */
	public int getPageItemsPer() {
		return pageItemsPer;
	}

	/**
	 * Sets the page number.
	 *
	 * @param pageIndex the new page number
	 */
	public void setPageNumber(int pageIndex) {
		pageNumber = pageIndex;
	}

	/**
	 * Gets the page number.
	 *
	 * @return the page number
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Sets the date.
	 *
	 * @param date the new date
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Gets the date.
	 *
	 * @return the date
	 */
	public String getDate() {
		return date;
	}

	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the attributes.
	 *
	 * @param attr the new attributes
	 */
	public void setAttributes(String attr) {
		attributs = attr;

	}

	/**
	 * Gets the attributes.
	 *
	 * @return the attributes
	 */
	public String getAttributes() {
		return attributs;
	}

	/**
	 * Gets the mD5.
	 *
	 * @param className the class name
	 * @return the mD5
	 */
	public String getMD5(String className) {
		try {
			// className is part of the content, so the same settings give different hashes for
			// different classes. cmd, date and status are left out, so changing them keeps the
			// same hash. Null fields are appended as the text null.
			final String content = filters + childs + pageItemsPer + pageNumber + order + className + idDetail + attributs;

			final MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes without a charset uses the platform default, so content with non-ASCII text
			// can hash differently between platforms.
			final byte[] bytes = content.getBytes();
			digest.update(bytes, 0, bytes.length);
			// The digest is read as a positive number and printed in hex without leading zeros, so
			// the result can be shorter than 32 characters. A digest whose first byte is 0x0f
			// gives 31.
			final String hash = new BigInteger(1, digest.digest()).toString(16);

			return hash;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
