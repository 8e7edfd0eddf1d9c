/*
 * Registers converters from text to Integer, Float, Double and Boolean, keyed by target class,
 * which Persistor.getStringConverter looks up from the default value's type.
 */
package com.ralvavan.dp.reader.persistance;

import com.ralvavan.dp.reader.persistance.Persistor.StringConverter;

import java.util.HashMap;

/**
 * Collection de StringConverter par défaut. 
 */
@SuppressWarnings("serial")
class DefaultStringConverters extends HashMap<Class<?>, StringConverter<?>> {

    DefaultStringConverters()
    {
    	super();
    	put(Integer.class, new StringConverter<Integer>()
        {
            public Integer convert(String object, Integer defaultValue)
            {
                Integer result = 0;
                try
                {
                    // Integer.valueOf does not trim, so " 5" or "abc" fall back to defaultValue.
                    result = Integer.valueOf(object);
                }
                catch (NumberFormatException e) { result = defaultValue; }
                return result;
            }
        }
        );

    	put(Float.class, new StringConverter<Float>()
        {
            public Float convert(String object, Float defaultValue)
            {
                Float result = 0f;
                try
                {
                    // Float.valueOf trims whitespace, so " 2.5 " gives 2.5, while "abc" gives
                    // defaultValue.
                    result = Float.valueOf(object);

                }
                catch (NumberFormatException e) { result = defaultValue; }
                return result;
            }
        }
        );

        put(Double.class, new StringConverter<Double>()
        {
            public Double convert(String object, Double defaultValue)
            {
                Double result = 0d;
                try
                {
                    // Parses like the Float converter, e.g. "1e3" gives 1000.0.
                    result = Double.valueOf(object);
                }
                catch (NumberFormatException e) { result = defaultValue; }
                return result;
            }
        }
        );
        put(Boolean.class, new StringConverter<Boolean>()
        {
            public Boolean convert(String object, Boolean defaultValue)
            {
                Boolean result = false;
                try
                {
                    // Only the exact text YES is true; "yes" or "true" give false rather than
                    // defaultValue, and a null string throws and falls back to defaultValue.
                    result = object.contentEquals("YES");
                }
                catch (Exception e) { result = defaultValue; }
                return result;
            }
        }
        );
    }
	
}
