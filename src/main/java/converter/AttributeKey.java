package converter;

/**
 * Die Attribute, die die Importer setzen. {@link #index()} ist die Position des Namens in
 * XmlDocumentConverter.ATTRIBUTE_NAMES, unter der createElement den Wert schreibt.
 */
public enum AttributeKey {
	ID(0),
	NAME(1),
	FROM(6),
	TO(7),
	DESCRIPTION(8),
	TYPE(14),
	BACKGROUND_COLOR(23),
	COLOR(24);
	
	private final int index;
	
	private AttributeKey(int index) {
		this.index = index;
	}
	
	public int index() {
		return index;
	}
	
	/**
	 * Erstellt ein Attribut-Array für createElement
	 * @param value - der Wert für dieses Attribut
	 * @return ein Array so lang wie ATTRIBUTE_NAMES, mit value an {@link #index()} und sonst null
	 */
	public String[] createAttributes(String value) {
		String[] attributeValues = new String[XmlDocumentConverter.ATTRIBUTE_NAMES.length];
		attributeValues[index] = value;
		return attributeValues;
	}
}
