/*
 * Wraps any object for a combo box and derives its display text from the object's kind; equality
 * and emptiness both go through that text.
 */
package org.dranovex.asaf.core.panel;

import java.util.Map;

import org.apache.felix.bundlerepository.Repository;

public class ComboItem {

	protected Object object;

	public ComboItem() {
		object = "";
	}

	public ComboItem(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public boolean isEmpty() {
		return toString().isEmpty();
	}

	/**
	 * True when obj is the wrapped object itself; otherwise display texts are compared, so a
	 * ComboItem equals a plain string with the same text.
	 */
	public boolean equals(Object obj) {
		if (object == obj)
			return true;
		if (obj == null)
			return false;
		return this.toString().equals(obj.toString());
	}

	@Override
	@SuppressWarnings({ "rawtypes" })
	public String toString() {
		if (object == null)
			return "";

		if (object instanceof Repository) {
			Repository repo = (Repository) object;
			return repo.getName() + " - " + repo.getURI();
		} else if (object instanceof Map.Entry) {
			Map.Entry entry = (Map.Entry) object;
			String key = entry.getKey().toString();
			// For a key "a/b/c" the text becomes value + " - a/b/"; a key with no slash, or only
			// one at index 0, is used whole.
			int idx = key.lastIndexOf('/');
			String str = null;
			if (idx > 0)
				str = entry.getValue() + " - " + entry.getKey().toString().substring(0, idx + 1);
			else
				str = entry.getValue() + " - " + entry.getKey();
			return str;
		} else if (object instanceof Map) {
			Map map = (Map) object;
			// Lookup order is value, name, key, id; if none is present the map's own toString is
			// used.
			Object obj = map.get("value");
			if (obj == null)
				obj = map.get("name");
			if (obj == null)
				obj = map.get("key");
			if (obj == null)
				obj = map.get("id");
			if (obj != null)
				return obj.toString();

		}

		return object.toString();
	}

}
