package com.ralvavan.dp.reader.persistance;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistor.<br />
 * 
 * Cette classe est une classe de persistance de données.<br />
 * Persistor stocke les entrées en JSON dans un fichier.<br />
 * Nous représentons ceci sous la forme d'une Map<String, Map<String,String>> en JAVA.<br />
 * 
 * Persistor dispose d'un singleton afin de garantir la cohérence des données.<br />
 */
public class Persistor
{
	// Déclaration du singleton ////////////////////////////////////////////////////////////////////////////////////////////
	private static Persistor _instance = null;
    /**
     * The converters are shared by every instance and looked up by exact class.
     */
    private static HashMap<Class<?>, StringConverter<?>> _converterMap = new DefaultStringConverters();
	private String _filePath;
	/**
	 * Maps each entry key to its own property map.
	 */
	private Map<String, Map<String, String>> _entries = new HashMap<String, Map<String, String>>();

	/**
	 * Le contexte n'est pas utilisé.
	 */
	public Persistor(Context context)
	{
	}

	/**
	 * Accède au singleton de l'instance du persistor.
	 */
	public static Persistor getInstance(Context context)
	{
		if (_instance == null)
			_instance = new Persistor(context);
		return _instance;
	}

	/**
	 * Writes before clearing, so the next getInstance returns a fresh, uninitialized instance.
	 */
	public static void releaseInstance()
	{
		// Sauvegarde les données
		if (_instance != null)
			_instance.save();

		_instance = null;
	}

	public void initialize(String filePath)
	{
		_filePath = filePath;
		load();
	}

	/**
	 * Charge les données depuis le fichier.
	 */
	protected void load()
	{
		// The file is ".readerpersistence" in the folder. A null _filePath gives
		// "null/.readerpersistence".
		File file = new File(_filePath + File.separator + ".reader" + "persistence");
		if (file.exists())
		{
			StringBuilder stringBuilder = new StringBuilder();
			FileInputStream inputStream = null;
			try
			{
				// Ouvre le fichier.
				inputStream = new FileInputStream(file);
				// Décode avec le même jeu de caractères que celui utilisé à l'écriture.
				InputStreamReader reader = new InputStreamReader(inputStream);
				int val;
				while ((val = reader.read()) != -1)
					stringBuilder.append((char) val);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			Gson jsonParser = new Gson();
			try
			{
				// With the raw HashMap type, Gson does not check that the values are string maps.
				// An empty file makes fromJson return null, which is handled below.
				_entries = jsonParser.fromJson(stringBuilder.toString(), HashMap.class);
			}
			catch (JsonParseException e)
			{
				_entries = null;
			}
			// Si la conversion a echoue on crée une nouvelle structure.
			if (_entries == null)
			{
				Log.w("EntriesPersistor", "Problem when load JSON in .readerpersistence file.");
				_entries = new HashMap<String, Map<String, String>>();
			}
		}
		else
		{
			_entries = new HashMap<String, Map<String, String>>();
		}
	}

	/**
	 * Sauve les données dans le fichier.
	 */
	public void save()
	{
		// Récupère la map sous la forme d'une chaîne de caractères.
		Gson json = new Gson();
		// Serialized before the path check, so nothing is written when the path is empty.
		String parameterJSON = json.toJson(_entries);

        // On vérifie qu'un chemin d'entré est saisie.
		if (!TextUtils.isEmpty(_filePath))
		{

            // Fichier de destination.
			File file = new File(_filePath + File.separator + ".reader" + "persistence");

			BufferedOutputStream bufferOut = null;

            // Crée le dossier s'il n'existe pas.
			File directory = new File(_filePath + File.separator);
			// A non-directory at the folder path is deleted so that mkdirs can create the folder.
			if (!directory.isDirectory())
				directory.delete();
			directory.mkdirs();

            try
            {
                if (!file.exists())
                    file.createNewFile();

                // false truncates, so the file always holds only the latest JSON.
                FileOutputStream fos = new FileOutputStream(file,false);

                final byte[] buffer = new byte[8192];
				bufferOut = new BufferedOutputStream(fos, buffer.length);

                bufferOut.write(parameterJSON.getBytes());
            }
            catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (bufferOut != null)
				{
					try
					{
						// Flushing before closing writes the buffered bytes. Failures are only
						// printed, and the caller is not told.
						bufferOut.flush();
						bufferOut.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Ajoute une entrée.
	 */
	public void addEntry(String entryKey, Map<String, String> entry)
	{
		// Replaces the whole entry; its properties are not merged.
		_entries.put(entryKey, entry);
	}

	/**
	 * Récupère une entrée du fichier.
	 */
	public Map<String, String> getEntry(String key)
	{
		return _entries.get(key);
	}

    /**
     * Récupère une propriété d'une entrée, convertie selon le type de la valeur par défaut.
     */
    public <T> T getEntry(String key, String propertyKey, T defaultValue)
    {
        // defaultValue must not be null, because its class selects the converter. Strings are
        // returned as is, and types without a converter give the default, e.g. stored "7" with
        // default 0 gives 7.
        Map<String, String> properties = getEntry(key);
        T result = defaultValue;
        if (properties !=null)
        {
            String propertie = properties.get(propertyKey);
            if (propertie != null)
            {
                if (!defaultValue.getClass().equals(String.class))
                {
                    StringConverter<T> conv = Persistor.getStringConverter((Class<T>) defaultValue.getClass());
                    if (conv != null)
                    	result = conv.convert(propertie, defaultValue);
                }
                else
                	result = (T) propertie;
            }
        }
        return result;
    }

    /**
     * Renvoie le convertisseur associé au type, ou null s'il n'y en a pas.
     */
    public static <T> StringConverter<T> getStringConverter(Class<T> type)
    {
    	StringConverter<T> conv = null;
    	if(_converterMap.containsKey(type)) {
    		conv = (StringConverter<T>) _converterMap.get(type);
    	}
    	return conv;
    }

    public String getPersistanceFolderPath() {
    	// mkdir creates one level only, so the parent folder must already exist.
    	File dir = new File(_filePath + File.separator + ".AFDPPersistance" + File.separator);
       	if (!dir.exists()) {
    		dir.mkdir();
    	}
    	return dir.getAbsolutePath();
    }
    
	/**
	 * Réalise la conversion des données en chaine de caractères.
	 */
	public interface StringConverter<T>
	{
		public T convert(String object, T defaultValue);
	}
}
