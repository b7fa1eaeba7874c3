/*
 * Is thrown when a parameter has no values to show, and carries that parameter so the caller can
 * tell which one it was.
 */
package com.jalvaro.harvestexcellence.ui.parameter;

import com.jalvaro.harvestexcellence.data.model.Parameter;

public class ParameterViewNoValuesException extends Exception {

	private static final long serialVersionUID = 6037389186281480338L;
	
	private Parameter parameter;

	public ParameterViewNoValuesException(Parameter parameter) {
		this.parameter = parameter;
	}

	public Parameter getParameter() {
		return parameter;
	}
}
