/*
 * Serializable holder for a trademark record: a code, full, abbreviated and short names, active
 * and inactive dates and a manufacturer code, each kept as a String behind a plain getter and
 * setter with no checks. getXmlData returns null, so it adds no XML output.
 */
package uk.co.velveto.edl.data;

import java.io.Serializable;

import uk.co.velveto.edl.ui.EthOSResources;

/**
 * STUB
 */
public class Trademark implements EthOSResources, XmlDataIF, Serializable {

	private static final long serialVersionUID = 2364011205904589885L;
	
	/**
	 * Every field starts as null until its setter is called.
	 */
	private String _code;
	private String _name;
	private String _abbreviatedName;
	private String _shortName;
	/**
	 * Both dates are raw strings; nothing here parses, validates or compares them.
	 */
	private String _activeDate;
	private String _inactiveDate;
	private String _manufacturerIdCode;
	
	@Override
	public String getXmlData() {
		// Unlike Tag, which wraps its name in an XmlTag element, this returns null rather than an
		// XML fragment.
		return null;
	}

	public void setCode(String code) {
		this._code = code;
	}

	public String getCode() {
		return _code;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getName() {
		return _name;
	}

	public void setAbbreviatedName(String abbreviatedName) {
		this._abbreviatedName = abbreviatedName;
	}

	public String getAbbreviatedName() {
		return _abbreviatedName;
	}

	public void setShortName(String shortName) {
		this._shortName = shortName;
	}

	public String getShortName() {
		return _shortName;
	}

	public void setActiveDate(String activeDate) {
		this._activeDate = activeDate;
	}

	public String getActiveDate() {
		return _activeDate;
	}

	public void setInactiveDate(String inactiveDate) {
		this._inactiveDate = inactiveDate;
	}

	public String getInactiveDate() {
		return _inactiveDate;
	}

	public void setManufacturerIdCode(String manufacturerIdCode) {
		this._manufacturerIdCode = manufacturerIdCode;
	}

	public String getManufacturerIdCode() {
		return _manufacturerIdCode;
	}	

}
