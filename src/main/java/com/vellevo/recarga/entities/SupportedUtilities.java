/*
 * Wraps a list of Utility services, which stays null until set.
 */
package com.vellevo.recarga.entities;

import java.util.List;

public class SupportedUtilities {

	private List<Utility> services;

	public List<Utility> getServices() {
		return services;
	}

	public void setServices(List<Utility> services) {
		this.services = services;
	}

}
