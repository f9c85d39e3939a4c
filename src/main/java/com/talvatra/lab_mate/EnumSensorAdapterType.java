/*
 * Plain constants naming sensor adapter kinds, with no attached values.
 */
package com.talvatra.lab_mate;

public enum EnumSensorAdapterType {
	  e_noAdapter,
	  e_generic,
	  e_generic8v,
	  e_ise_sensor,
	  
	  //DropTestFixture
	  e_dt_force_sensor,
	  e_dt_magnetic_sensor,
	  e_dt_ise_sensor;
}
