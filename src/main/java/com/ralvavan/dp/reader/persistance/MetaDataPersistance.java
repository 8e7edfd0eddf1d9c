package com.ralvavan.dp.reader.persistance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MetaDataPersistance. Utilise le Persistor en le configurant afin qu'il tienne compte de la liste des Metadonnees contenus sur un ZAVE.
 */
public class MetaDataPersistance {

    public final static String TITLE = "Title";
    public final static String AUTHOR = "Author";
    public static final String COLLECTION = "Collection";
    public static final String PUBLISHER = "Publisher";
    public final static String DESCRIPTION = "Description";
    // Key représente la clé de déchiffrage propre au zave.
    public final static String DECRYPT_KEY = "Key";
    // L'url utilisé pour le téléchargement du ZAVE.
    public static final String DOWNLOAD_ZAVE_URL = "ZaveUrl";
    
    /** The entry key for meta data  */
    private static final String ENTRY_KEY_METADATA = "com.ralvavan.dp.reader.persistance.ReaderPersistance.metadata";
    
    private static MetaDataPersistance _instance = null;
    private static Persistor _persistor = null;
	private static Map<String,String> _metaData = null;

    private MetaDataPersistance(String folderPath) {
    	// Initializing the shared Persistor loads the file before load() below reads the metadata
    	// entry from it.
    	Persistor.getInstance(null).initialize(folderPath);
    	_persistor = Persistor.getInstance(null);
    	// LinkedHashMap keeps the standard keys first, in initMetaDataMap order, followed by any
    	// extra keys from the file.
    	_metaData = new LinkedHashMap<String, String>();
    	load();
    }
    /**
     * Renvoie l'instance unique, en la créant avec le chemin du dossier si nécessaire.
     */
    public static MetaDataPersistance getInstance(String folderPath) {
		// folderPath is used only on the first call. Later calls return the existing instance
		// whatever path they pass.
		if (_instance == null) {
			_instance = new MetaDataPersistance(folderPath);
		}
		return _instance;
	}
    
    /**
     * Returns null before the first getInstance(folderPath) call and after release.
     */
    public static MetaDataPersistance getInstance() {
    	
		return _instance;
	}
    
    /**
     * Sauve la persistence dans le fichier.
     */
    private static void save() {
    	// Merges into the stored entry. Null values are skipped, so they never erase a stored
    	// value, and keys that exist only in the file are kept.
    	if (_persistor != null) {
    		Map<String, String> fileData = _persistor.getEntry(ENTRY_KEY_METADATA);

    		if (fileData == null) {
    			fileData = new HashMap<String, String>();
    		}
    		if (_metaData != null) {
    			Set<String> cles = _metaData.keySet();
    			Iterator<String> it = cles.iterator();
    			while (it.hasNext()) {
    				String cle = it.next();
    				if (_metaData.get(cle) != null)
    					fileData.put(cle, _metaData.get(cle));
    			}
    			// The entry is put back because fileData may be a newly created map.
    			_persistor.addEntry(ENTRY_KEY_METADATA, fileData);
    			
    			_persistor.save();
    		}
    	}
    }
    
    /**
     * Overwrites per key. A null value is accepted here but is never written by save.
     */
    public void setData(Map<String, String> entry) {
    	if (entry != null) {
    		Set<String> cles = entry.keySet();
    		Iterator<String> it = cles.iterator();
    		while (it.hasNext()) {
    			String cle = it.next();
    			_metaData.put(cle, entry.get(cle));
    		}
    	}
    }
    
    /**
     * Charge les donnes depuis le fichier.
     */
    private void load() {
    	// Standard keys exist with null values even when the file lacks them.
    	initMetaDataMap();
    	if(_persistor != null) {
            Map<String, String> fileData = _persistor.getEntry(ENTRY_KEY_METADATA);
            if(fileData!=null) {
            	Set<String> cles = fileData.keySet();
        		Iterator<String> it = cles.iterator();
        		while (it.hasNext()) {
        			String cle = it.next();
        			_metaData.put(cle, fileData.get(cle));
        		}
            	
            }
    	}
    }
    
    private void initMetaDataMap() {
    	_metaData.put(MetaDataPersistance.TITLE, null);
    	_metaData.put(MetaDataPersistance.AUTHOR, null);
    	_metaData.put(MetaDataPersistance.COLLECTION, null);
    	_metaData.put(MetaDataPersistance.PUBLISHER, null);
        _metaData.put(MetaDataPersistance.DESCRIPTION, null);
        _metaData.put(MetaDataPersistance.DECRYPT_KEY, null);
        _metaData.put(MetaDataPersistance.DOWNLOAD_ZAVE_URL, null);
    }
    
    /**
     * On renvoie la Map de Metadata
     */
    public Map<String,String> getData()  {
		return _metaData;
    }
    
	/**
	 * Libération de l'instance de la persistence.
	 */
	public static void release() {
		// The metadata is merged and written first, then releaseInstance writes the Persistor
		// again.
		save();
		Persistor.releaseInstance();
		_metaData = null;
		_instance = null;
	}
	
	/**
	 * Ajout des meta data a la map celles-ci seront enregistrer si la release n'a pas lieu aprés cet appel.
	 * @param key (TITRE, AUTHEUR, etc...)
	 * @param data (contenu)
	 */
	public void addMetaData(String key,String data)
	{
		_metaData.put(key, data);
	}
	
	public void addMetaData(String key,List<String> data)
	{
		// A null key is ignored. A null list stores "".
		if (key != null) {
			StringBuilder strBldr = new StringBuilder();
			if (data != null) {
				for (int i = 0; i < data.size(); i++) {
					// Items are joined with " - ", e.g. ["A","B","C"] gives "A - B - C".
					if (i > 0)
						strBldr.append(" - " + data.get(i));
					else
						strBldr.append(data.get(i));
				}
			}
			_metaData.put(key, strBldr.toString());
		}
	}

}
