/*
 * Orders services by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
 * "alpha".
 */
package com.invoqsystems.apex.model.agent.integration;

import java.util.Comparator;

/**
 * Orders integration services by name.
 */
public class IntegrationServiceComparator implements Comparator<IntegrationService> {

	public int compare(IntegrationService first, IntegrationService second) {

		return first.getName().compareTo(second.getName());
	}
}
