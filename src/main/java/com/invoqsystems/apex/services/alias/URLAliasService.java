package com.invoqsystems.apex.services.alias;

import com.invoqsystems.apex.model.alias.URLAlias;

/**
 * Looks up URL aliases.
 */
public interface URLAliasService {

	/**
	 * @param key the alias key.
	 * @return the alias of that key, or null if there is none.
	 */
	URLAlias getURLAliasByKey(String key);
}
