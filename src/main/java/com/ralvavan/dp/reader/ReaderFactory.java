/*
 * Decides which reader should open a document directory and builds the launch Intent for it.
 * getReaderForDocumentPath runs the blocking detection on a new thread and reports the result or
 * the exception to a listener. start uses that result to set the target class and the path extras
 * on the shared _intent, then hands the intent on. The putExtra methods write into the same
 * _intent, so values added before the listener fires are included in what it receives.
 * ComicInfoParser reads the compatible device types from a comic descriptor, and those types
 * choose between the two comic readers.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.playeranime.MainPlayerGL;
import com.ralvavan.playerscreen.PlayerScreenActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is capable of instantiating any reader from the only given document path
 * 
 */
public class ReaderFactory extends IReaderFactory
{
	private Context _context;
	private String _docPath;
	/**
	 * Created once per factory and filled in place by start and by every putExtra method, so every
	 * call adds to the same intent.
	 */
	private Intent _intent = new Intent();
	/**
	 * Merged into _intent at the end of start.
	 */
	private Bundle _extras = null;
	
	public ReaderFactory(Context context, String docPath)
	{
		_context = context;
		_docPath = docPath;
		_extras = new Bundle();
	}
	
	@Override
	public void getReaderForDocumentPath(final Context context, final String docPath, final EventsListener<Reader> listener) {
		
		// The listener is called on this worker thread, not on the caller's thread. Any UI work in
		// the callback must be posted back to the main thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Every exception from detection, including a missing directory or a missing
					// descriptor, goes to onDocTypeDeterminationException instead of
					// onDocTypeDetermined.
					listener.onDocTypeDetermined(getReaderForDocumentPathSynchronous(context, docPath));
				} catch (Exception e) {
					listener.onDocTypeDeterminationException(e);
				}
			}
		}).start();
		
	}
	
	@Override
	public void start(final EventsListener<Intent> listener) {

		getReaderForDocumentPath(_context, _docPath, new EventsListener<Reader>() {
			@Override
			public void onDocTypeDetermined(Reader reader)
			{
				// With a null reader, no class or path is set here, and _intent is still delivered
				// as it stands.
				if (reader != null)
				{
					switch (reader)
					{
					case COMICS_SCREEN:
						_intent.setClass(_context, PlayerScreenActivity.class);
						_intent.putExtra("AvePath", _docPath);
						_intent.putExtra("UserID", "reader@publisher.example");
						break;
						
					case COMICS_ANIME:
						_intent.setClass(_context, MainPlayerGL.class);
						_intent.putExtra("AvePath", _docPath);
						_intent.putExtra("UserID", "reader@publisher.example");
						break;
						
					case MAGAZINES:
						try {
							// The class is looked up by name at run time. The document path extra
							// below is added whether or not the lookup succeeds.
							Class<?> classToLoad = Class.forName("com.ralvavan.dp.reader.ReaderActivity");
							_intent.setClass(_context, classToLoad);
							
						} catch (Exception e) { }
						
						_intent.putExtra("ExtraDocumentPath", _docPath);
						break;
					}
					
					// Merged last, so any key in _extras replaces a value with the same key set
					// above.
					_intent.putExtras(_extras);
				}
				
				// Delivers the factory's own _intent object rather than a copy.
				listener.onDocTypeDetermined(_intent);
			}
			
			@Override
			public void onDocTypeDeterminationException(Exception e)
			{
				listener.onDocTypeDeterminationException(e);
			}
		});
	}
	
	/**
	 * This is a blocking call, not the one to use in the main thread !
	 * @throws Exception 
	 * 
	 */
	@Override
	protected Reader getReaderForDocumentPathSynchronous(Context context, String docPath) throws Exception
	{
		// Stays COMICS_ANIME only when a comic descriptor exists and lists devices other than a
		// single "Screen".
		Reader readerToLoad = Reader.COMICS_ANIME;
		
		File file = new File(docPath);
		// The path must exist and be a directory. A plain file or a missing path fails with a
		// localized message.
		if (!file.exists() || !file.isDirectory()) {
			throw new IllegalArgumentException(context.getString(R.string.afdpreaderengine_fatal_error_cant_find_document));
		}

		// Either magazine descriptor wins, and no comic descriptor is checked or parsed when one
		// is found.
		file = new File(docPath, "documentInfo.proj");
		if (file.exists())
		{
			readerToLoad = Reader.MAGAZINES;
		}
		else
		{
			file = new File(docPath, "documentInfo.xml");
			if (file.exists()) {
				readerToLoad = Reader.MAGAZINES;
			}
			else
			{
				// The .proj descriptor takes precedence. If it exists, file keeps pointing to it
				// and that file is the one parsed as XML.
				file = new File(docPath, "comicInfo.proj");
				if (!file.exists())
				{
					file = new File(docPath, "comicInfo.xml");
					if (!file.exists())
					{
						throw new FileNotFoundException(context.getString(R.string.afdpreaderengine_fatal_error_cant_parse_document));
					}
				}
				
				// Parse it !
				ComicInfoParser parser = new ComicInfoParser();
				try
				{
					// Parse the xml File
					SAXParserFactory parserFactory = SAXParserFactory.newInstance();
					// Namespace awareness makes SAX fill localName, which ComicInfoParser matches
					// on. Without it, localName can be empty and no device would be found.
					parserFactory.setNamespaceAware(true);
					SAXParser saxParser = parserFactory.newSAXParser();
					XMLReader xmlReader = saxParser.getXMLReader();
					// Do not resolve external entities when the parser supports it
					try {
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) { }
					xmlReader.setContentHandler(parser);
					// The absolute path is turned into a file URI and used as the system id of the
					// input.
					xmlReader.parse(new InputSource("file://" + file.getAbsolutePath()));
				}
				catch (Exception e)
				{
					// Parsing stops at the error, and the devices collected before it still decide
					// the reader. If none were collected, the empty list below selects
					// COMICS_SCREEN.
					e.printStackTrace();
				}
				
				if (parser.getCompatibleDevices().size() == 0) {
					readerToLoad = Reader.COMICS_SCREEN;
				}
				
				// Only the exact list ["Screen"] matches this check. For example, ["Screen",
				// "Tablet"] keeps COMICS_ANIME.
				if (parser.getCompatibleDevices().size() == 1 && parser.getCompatibleDevices().get(0).equals("Screen")) {
					readerToLoad = Reader.COMICS_SCREEN;
				}
			}
			
		}
		
		return readerToLoad;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putExtraDebug(String logfile)
	{
		if ("ExtraOptionLogEnable" != null)
		{
			// Uses the same keys that ReaderExtraOptions.readExtras reads for the log flag and log
			// file name.
			_intent.putExtra("ExtraOptionLogEnable", true);
			
			if ("ExtraOptionLogFile" != null) {
				_intent.putExtra("ExtraOptionLogFile", logfile);
			}
		}
	}
	
	@Override
	public void putExtraLocation(ReaderLocation readerLocation)
	{
		_intent.putExtra("readerLocation", readerLocation);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putExtraIntegrityInfo(String hash, String Id)
	{
		// Stored under ExtraAndroidHash and ExtraIssueID.
		_intent.putExtra("ExtraAndroidHash", hash);
		_intent.putExtra("ExtraIssueID", Id);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putExtraPreviousDocument(String previousDocumentPath)
	{
		_intent.putExtra("ExtraOptionPreviousDoc", previousDocumentPath);
	}
	
	/**
	 * Put an extra
	 * 
	 * @param key - Key
	 * @param value - Value
	 */
	@Override
	public void putExtra(String key, String value) {
		_intent.putExtra(key, value);
	}
	
	/**
	 * Put an extra
	 * 
	 * @param key - Key
	 * @param value - Value
	 */
	@Override
	public void putExtra(String key, boolean value) {
		_intent.putExtra(key, value);
	}
	
	/**
	 * Put an extra
	 * 
	 * @param key - Key
	 * @param value - Value
	 */
	@Override
	public void putExtra(String key, long value) {
		_intent.putExtra(key, value);
	}
	
	/**
	 * Put an extra
	 * 
	 * @param key - Key
	 * @param value - Value
	 */
	@Override
	public void putExtra(String key, double value) {
		_intent.putExtra(key, value);
	}
	
	/**
	 * Put an extra
	 * 
	 * @param key - Key
	 * @param value - Value
	 */
	@Override
	public void putExtra(String key, Serializable value) {
		_intent.putExtra(key, value);
	}
	
	/**
	 * Put an extra
	 * 
	 * @param key - Key
	 * @param value - Value
	 */
	@Override
	public void putExtra(String key, Parcelable value) {
		_intent.putExtra(key, value);
	}
	
	///////////////
	/// INTERNAL
	///////////////
	private static class ComicInfoParser extends DefaultHandler
	{
		/**
		 * Holds device type strings in document order, and duplicates are kept.
		 */
		private List<String> _devices;
		/**
		 * True between the start and end of a devices element. Only device elements inside that
		 * span are collected.
		 */
		private boolean _inDevices;

		public ComicInfoParser()
		{
			_devices = new ArrayList<String>();
		}

		public List<String> getCompatibleDevices()
		{
			return _devices;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Matches on localName, so an element's namespace prefix does not affect detection.
			if (localName.equals("devices"))
			{
				_inDevices = true;
			}
			else if (_inDevices && localName.equals("device") && attributes.getValue("type") != null)
			{
				// A device element without a type attribute is skipped instead of adding null.
				_devices.add(attributes.getValue("type"));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (localName.equals("devices"))
			{
				_inDevices = false;
			}
		}
	}

}
