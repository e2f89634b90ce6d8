/*
 * Reads a JSON array of metric values into an Object array of the same length and order,
 * converting each element by its Jackson node type: double and decimal nodes become Double, long
 * nodes Long, int nodes Integer, text nodes String, and any other node an Assessment.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;

import org.solmerio.lib.commons.assessment.Assessment;

/**
 * Deserializer for an array of metric values. Numbers and texts are kept as such, all other values
 * are read as {@link Assessment}.
 */
public class MetricArrayDeserializer extends JsonDeserializer<Object[]> {

	/** {@inheritDoc} */
	@Override
	public Object[] deserialize(JsonParser parser, DeserializationContext context) throws IOException {

		// The whole array is read as a tree first, so its size is known before the result array is
		// allocated.
		ArrayNode deserialized = parser.readValueAsTree();
		Object[] metrics = new Object[deserialized.size()];
		for (int i = 0; i < deserialized.size(); i++) {
			JsonNode elementNode = deserialized.get(i);

			if (elementNode instanceof DoubleNode doubleNode) {
				metrics[i] = doubleNode.doubleValue();
			} else if (elementNode instanceof LongNode longNode) {
				// Jackson keeps integral values that fit an int as IntNode, so 5 arrives as
				// Integer and 5000000000 as Long.
				metrics[i] = longNode.longValue();
			} else if (elementNode instanceof IntNode intNode) {
				metrics[i] = intNode.intValue();
			} else if (elementNode instanceof DecimalNode decimalNode) {
				// Decimal values are narrowed to double, dropping digits beyond double precision.
				metrics[i] = decimalNode.doubleValue();
			} else if (elementNode instanceof TextNode textNode) {
				metrics[i] = textNode.textValue();
			} else {
				// Nodes of any other kind, such as objects, are mapped to Assessment by the
				// parser's codec.
				metrics[i] = parser.getCodec().treeToValue(elementNode, Assessment.class);
			}
		}
		return metrics;
	}
}
