/*
 * Holds one simulation parameter's name, display label, input field type and default value, set
 * once by the constructor and only read back through final getters.
 */
package de.mirator.reachability.ui.frame.simulation.resource;

import de.mirator.reachability.ui.enumeration.FieldType;

public class SimulationParameter {
	private String name;
	private String display;
	private FieldType fieldType;
	/**
	 * Kept as text whatever the field type; nothing here parses or checks it.
	 */
	private String defaultValue;
	
	/**
	 * Stores each argument as given, with no null or format checks.
	 */
	public SimulationParameter(String nameIn, String displayIn, FieldType fieldTypeIn, String defaultValueIn) {
		this.name = nameIn;
		this.display = displayIn;
		this.fieldType = fieldTypeIn;
		this.defaultValue = defaultValueIn;
	}
	
	public final String getName()
	{
		return this.name;
	}	
	
	public final String getDisplay()
	{
		return this.display;
	}
	
	public final FieldType getFieldType()
	{
		return this.fieldType;
	}
	
	public final String getDefaultValue()
	{
		return this.defaultValue;
	}
}
