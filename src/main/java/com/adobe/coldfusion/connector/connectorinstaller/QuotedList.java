package com.adobe.coldfusion.connector.connectorinstaller;

// jDoc - QuotedList holds a comma-separated list that has its containing quotes removed
class QuotedList {
	String list;

	QuotedList(String list) {
		this.list = (list != null ? CIUtil.unquoteString(list) : "");
	}

	// jDoc - Removes an element from the list
	String removeElement(String s) {
		// This is a plain substring match, so it can match part of a longer element. Only the
		// first occurrence is removed.
		int pos = list.indexOf(s);
		if (pos >= 0) {
			StringBuffer sb = new StringBuffer(list);
			sb.delete(pos, pos + s.length());

			// jDoc - Don't forget that the elements are comma-delimited
			// wrapped in try-catch block to guard sb.charAt() when the list has become empty
			try {
				// The comma is looked for just before the removed text. When the element was
				// first, it is looked for at the same position, which is where the following comma
				// now sits.
				if (pos != 0)
					pos--;
				if (sb.charAt(pos) == ',')
					sb.deleteCharAt(pos);
			} catch (Exception ex) {
			}
			list = sb.toString();
		}
		return toString();
	}

	String appendElement(String s) {
		if (this.list.length() > 0)
			list = list + "," + s;
		else
			list = s;

		return toString();
	}

	public String toString() {
		// Always quoted, including when the list is empty, which gives "".
		return "\"" + list + "\"";
	}
}
