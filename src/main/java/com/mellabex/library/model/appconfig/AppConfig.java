package com.mellabex.library.model.appconfig;

/**
 * One configuration parameter as the server sends it (filled by Gson, so the field names are the
 * JSON names). valueType is "boolean", "text" or "numeric" and tells which value field is used.
 */
public class AppConfig {

	private String name;
	private String valueType;
	private boolean valueBoolean;
	private String valueText;
	private double valueNumeric;

	public String getName() {
		return name;
	}

	public String getValueType() {
		return valueType;
	}

	public boolean isValueBoolean() {
		return valueBoolean;
	}

	public String getValueText() {
		return valueText;
	}

	public double getValueNumeric() {
		return valueNumeric;
	}
}
