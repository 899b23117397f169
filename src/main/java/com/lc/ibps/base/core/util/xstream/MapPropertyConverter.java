/*
 * XStream converter that writes any Map as a flat list of property child nodes and reads them back
 * into a new map of the required type. Keys and values travel as text, so after a round trip every
 * value is a String, whatever its original type.
 */
package com.lc.ibps.base.core.util.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Map;

/**
 * <pre>
 * 描述：Map、Properties 属性转换器，读写为 &lt;property name="k" value="v"/&gt; 子节点
 * </pre>
 */
public class MapPropertyConverter extends AbstractCollectionConverter {
	private static final String NODE = "property";
	private static final String NAME = "name";
	private static final String VALUE = "value";

	public MapPropertyConverter(Mapper mapper) {
		super(mapper);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class type) {
		// Properties and every other Map subtype match as well.
		return type != null && Map.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
			writer.startNode(NODE);
			// A null key is written as the text "null".
			writer.addAttribute(NAME, String.valueOf(entry.getKey()));
			// Leaving out the value attribute for a null value pairs with unmarshal skipping nodes
			// that have none. So {a=1, b=null} writes two nodes but reads back only {a="1"}.
			if (entry.getValue() != null) {
				writer.addAttribute(VALUE, String.valueOf(entry.getValue()));
			}
			writer.endNode();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// createCollection instantiates the mapper's default implementation for the declared type,
		// so the result has the field's map type and not always a HashMap.
		Map<Object, Object> map = (Map<Object, Object>) createCollection(context.getRequiredType());
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String value = reader.getAttribute(VALUE);
			if (value != null) {
				// A node without a name attribute is stored under a null key.
				map.put(reader.getAttribute(NAME), value);
			}
			reader.moveUp();
		}
		return map;
	}
}
