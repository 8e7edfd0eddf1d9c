/*
 * Converts Gson JSON trees into plain Java values: objects become HashMaps keyed by member name,
 * arrays become ArrayLists, and primitives become Boolean, String, BigInteger or BigDecimal. The
 * file and string entry points hand the root object to createMapFromJsonObject, which recurses
 * through getValueFromJsonElement for every member.
 */
package com.ralvavan.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONUtils
{
	public static HashMap<String, Object> createMapFromJSONFile(String inPath)
	{
		JsonParser json = new JsonParser();
		JsonElement jsonDataElement = null;

		try
		{
			jsonDataElement = json.parse(new FileReader(inPath));
		}
		catch (JsonIOException e1)
		{
			e1.printStackTrace();
		}
		catch (JsonSyntaxException e1)
		{
			e1.printStackTrace();
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}

		// On a missing file or malformed JSON the exception is only printed and jsonDataElement
		// stays null, so this line throws NullPointerException; a root that is not an object
		// throws from getAsJsonObject.
		JsonObject ini = jsonDataElement.getAsJsonObject();

		HashMap<String, Object> iniMap = createMapFromJsonObject(ini);

		return iniMap;
	}

	/**
	 * Return a dictionary as a <String, Object> from a JSONString
	 * 
	 * @param jsonString
	 * @return
	 */
	public static HashMap<String, Object> dictionaryWithJSONString(String jsonString)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();

		JsonParser jsonParser = new JsonParser();
		JsonElement jsonDataElement = jsonParser.parse(jsonString);

		// A root array or primitive yields an empty map, while malformed text makes parse throw
		// JsonSyntaxException.
		if (jsonDataElement.isJsonObject())
		{
			JsonObject object = jsonDataElement.getAsJsonObject();

			result = createMapFromJsonObject(object);
		}

		return result;
	}

	public static HashMap<String, Object> createMapFromJsonObject(JsonObject jsonObject)
	{
		HashMap<String, Object> descriptionMap = new HashMap<String, Object>();

		Collection<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();

		for (Map.Entry<String, JsonElement> entry : entries)
		{
			String key = entry.getKey();
			JsonElement entryValue = entry.getValue();

			// A JSON null member is stored with a null value, so containsKey is true even though
			// get returns null.
			descriptionMap.put(key, getValueFromJsonElement(entryValue));
		}

		return descriptionMap;
	}

	public static Object getValueFromJsonElement(JsonElement entryValue)
	{
		Object value;

		if (entryValue.isJsonObject())
		{
			value = createMapFromJsonObject(entryValue.getAsJsonObject());
		}
		else if (entryValue.isJsonArray())
		{
			JsonArray jsonArray = entryValue.getAsJsonArray();
			List<Object> list = new ArrayList<Object>(jsonArray.size());
			value = list;

			for (JsonElement currentEntry : jsonArray)
			{
				list.add(getValueFromJsonElement(currentEntry));
			}
		}
		else if (entryValue.isJsonNull())
		{
			value = null;
		}
		else
		{
			JsonPrimitive jsonPrimitive = entryValue.getAsJsonPrimitive();
			if (jsonPrimitive.isBoolean())
			{
				value = jsonPrimitive.getAsBoolean();
			}
			else if (jsonPrimitive.isString())
			{
				value = jsonPrimitive.getAsString();
			}
			else
			{
				// Integral text such as 42 becomes BigInteger 42; text like 3.5 or 1e3 makes
				// BigInteger throw NumberFormatException, so it falls back to BigDecimal 3.5 or
				// 1E+3.
				String stringNumber = jsonPrimitive.getAsString();
				try
				{
					value = new BigInteger(stringNumber);
				}
				catch (NumberFormatException exInt)
				{
					value = new BigDecimal(stringNumber);
				}
			}
		}

		return value;
	}

}
