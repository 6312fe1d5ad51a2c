package com.belrirex.lib.json;

/**
 * Configuration object for the JSON parser.
 */
public class JSONParserConfiguration extends ParserConfiguration {

	@Override
	protected JSONParserConfiguration clone() {
		return new JSONParserConfiguration();
	}

	/*
	 * This method is overridden to provide a more specific return type.
	 */  @Override
	public JSONParserConfiguration withMaxNestingDepth(final int maxNestingDepth) {
		// The cast relies on the parent building its copy through clone, which returns this
		// subclass.
		return (JSONParserConfiguration) super.withMaxNestingDepth(maxNestingDepth);
	}

}
