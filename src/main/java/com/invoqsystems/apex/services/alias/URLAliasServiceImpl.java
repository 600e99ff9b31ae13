/*
 * Finds aliases by a linear scan of the list set through setAliases.
 */
package com.invoqsystems.apex.services.alias;

import com.invoqsystems.apex.model.alias.URLAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * URLAliasService over the aliases it is given.
 */
public class URLAliasServiceImpl implements URLAliasService {

	private List<URLAlias> aliases = new ArrayList<URLAlias>();

	/********************************** Public Methods **************************************/

	public URLAlias getURLAliasByKey(String key) {

		for (URLAlias alias : this.aliases) {
			// An exact, case-sensitive match, where the first alias in list order wins when keys
			// repeat. Every alias needs a non-null key, and a null key argument returns null.
			if (alias.getKey().equals(key))
				return alias;
		}
		return null;
	}

	/********************************** Instance Accessor Methods ***************************/

	public void setAliases(List<URLAlias> aliases) {

		this.aliases = aliases;
	}
}
