/*
 * Builds an AVEDocument model from a path on disk, either synchronously or on a worker thread that
 * reports back through a listener. A path ending in ".pdf" only records the PDF type. A folder is
 * read through its documentInfo descriptor into Reader entries, and each start reader drives the
 * parsing of the main document and its gallery. The GUI, table of contents and statistics parsers
 * then run against that same document, and layouts without a browse bar or menu bar get defaults.
 * The build fills _readers, _currentDocumentType and _document in that order, and every later step
 * reads those fields. The static helpers parse the descriptor without an instance.
 */
package com.ralvavan.dp.reader.parser;

import static com.ralvavan.dp.reader.model.Constants.attributeValue;
import static com.ralvavan.dp.reader.model.Constants.parseBoolean;
import static com.ralvavan.dp.reader.model.Constants.parseInt;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.AVEDocumentDescription;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Constants.AVEDocumentType;
import com.ralvavan.dp.reader.model.Constants.PageDisplay;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.XitiStatSettings;
import com.ralvavan.dp.reader.parser.gallery.AVEGalleryParser;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AVEDocumentController {

	/**
	 * Callback for parseDocumentAsync; it runs on the handler's thread, with success false and a
	 * null document whenever the build threw.
	 */
	public interface OnAVEDocumentParsedListener {
		public void onAVEDocumentParsed(boolean success, AVEDocument avedocument);
	}

	/**
	 * Strategy that turns one "stats" element into a StatSettings; entries are looked up by the
	 * element's "type" attribute.
	 */
	protected interface ProcessSettings {
		StatSettings process(Element documentNode);
	}

	/**
	 * Keyed by the "stats" element's type attribute; getStatSettings silently skips types with no
	 * entry here, so only "2" and "4" produce settings.
	 */
	protected static HashMap<String, ProcessSettings> sMapStatSettings = new HashMap<String, ProcessSettings>();

	static {
		sMapStatSettings.put("2", new ProcessSettings() {
			@Override
			public StatSettings process(Element element) {
				// Each attribute that is absent stays an empty string rather than null, so the
				// settings object is always built.
				String siteId = "";
				String subdomain = "";
				String subSiteId = "";
				String pagePattern = "";

				if (element.hasAttribute("siteId")) {
					siteId = element.getAttribute("siteId");
				}
				if (element.hasAttribute("subDomain")) {
					subdomain = element.getAttribute("subDomain");
				}
				if (element.hasAttribute("subsiteId")) {
					subSiteId = element.getAttribute("subsiteId");
				}
				if (element.hasAttribute("pagePattern")) {
					pagePattern = element.getAttribute("pagePattern");
				}

				XitiStatSettings settings = new ATXitiStatSettings(subdomain, siteId, subSiteId, pagePattern);

				parseCommon(settings, element);

				return settings;
			}
		});

		// Google-type statistics: only accountId and pagePattern are read here, plus issueId
		// through parseCommon.
		sMapStatSettings.put("4", new ProcessSettings() {
			@Override
			public StatSettings process(Element element) {
				String accountId = "";
				String pagePattern = "";

				if (element.hasAttribute("accountId")) {
					accountId = element.getAttribute("accountId");
				}
				if (element.hasAttribute("pagePattern")) {
					pagePattern = element.getAttribute("pagePattern");
				}
				GoogleStatSettings settings = new GoogleStatSettings(accountId, pagePattern);
				parseCommon(settings, element);
				return settings;
			}
		});
	}

	private String _documentPath;
	private String _guiXmlPath;
	private Context _context;
	private List<Reader> _readers;
	/**
	 * Result of the build; it stays null until a start reader with a non-empty file name is
	 * parsed.
	 */
	private AVEDocument _document;
	private Constants.AVEDocumentType _currentDocumentType;
	private OnAVEDocumentParsedListener _onAVEDocumentParsedListener;
	/**
	 * Created when the controller is constructed, so listener callbacks are posted to the thread
	 * SafeHandler binds it to rather than to the worker thread.
	 */
	private final Handler _handler = SafeHandler.getInstance().createHandler();

	public AVEDocumentController(Context context, String documentPath) {
		_context = context;
		_documentPath = documentPath;
	}

	/**
	 * Blocking variant: any exception is logged and swallowed, so callers see only a null return
	 * and must check for it.
	 */
	public AVEDocument parseDocument() {
		AVEDocument aveDoc = null;
		try {
			buildDocumentFromFile();
			aveDoc = _document;
		} catch (Exception e) {
			Log.e("AVEDocumentController", "Exception : " + e.toString());
		}
		return aveDoc;
	}

	public void parseDocumentAsync() {
		// The whole build runs on a fresh thread, and both outcomes are posted through _handler so
		// the listener never runs on the worker.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					buildDocumentFromFile();
					_handler.post(new Runnable() {
						@Override
						public void run() {
							performAVEDocumentParsedListener(true, _document);
						}
					});
				} catch (Exception e) {
					Log.e("AVEDocumentController", "Exception : " + e.toString());
					e.printStackTrace();
					_handler.post(new Runnable() {
						@Override
						public void run() {
							performAVEDocumentParsedListener(false, null);
						}
					});
				}
			}
		}).start();
	}

	private void buildDocumentFromFile() throws Exception {
		// The ".pdf" check comes first, so even a directory whose name ends in ".pdf" takes the
		// PDF branch; any other existing non-directory path is rejected.
		File f = new File(_documentPath);
		if (f.exists() && (_documentPath.endsWith(".pdf"))) {
			buildDocumentFromPdfFile();
		} else if (f.exists() && f.isDirectory()) {
			buildDocumentFromAveFolder();
		} else if (f.exists()) {
			throw new Exception(" document builder exception => unknown file format ! ");
		} else if (!f.exists()) {
			throw new Exception(" document builder exception => file doesn't exist ! ");
		}
	}

	private void buildDocumentFromPdfFile() throws Exception {

		// Only the type is recorded here; _document is not assigned on this path.
		_currentDocumentType = AVEDocumentType.AVEDocumentTypePdf;
	}

	private void buildDocumentFromAveFolder() throws Exception {
		Document dom = createDomParserForPath(_documentPath);
		// The parsed DOM is handed on, so the descriptor is not read from disk a second time here.
		_readers = AVEDocumentController.parseDocumentInfo(_documentPath, dom);

		// Every reader flagged as start reader is processed, so if several qualify, the last one
		// with a file name overwrites _document.
		for (Reader currentReader : _readers) {
			boolean firstReader = currentReader.isStartReader();
			if (firstReader) {
				String readerType = currentReader.getType();

				String fileName = currentReader.getDocumentFileName();
				String tocFilePath = currentReader.getToc();
				String galleryFilePath = currentReader.getGallery();

				// Only the exact string "PDF" selects the PDF type; any other reader type is
				// treated as a magazine.
				if (readerType.contentEquals("PDF")) {
					_currentDocumentType = AVEDocumentType.AVEDocumentTypePdf;
				} else {
					_currentDocumentType = AVEDocumentType.AVEDocumentTypeMag;
				}

				if (fileName == null || fileName.length() == 0 || _currentDocumentType == null) {
					continue;
				}

				_document = AVEDocumentParserFactory.getFactory().getDocumentParser(_context, _currentDocumentType, (_documentPath + File.separator + fileName)).parseDocument();
				_document.setDocumentDescription(getDocumentDescription(dom));
				_document.setDocumentType(_currentDocumentType);
				_document.setTocPath(tocFilePath);

				// Defaults to gallery.xml at the folder root. The reader's gallery value is
				// appended to the folder path with no separator, so "/data/doc" plus "/g.xml"
				// gives "/data/doc/g.xml".
				String galleryFullPath = _documentPath + "/" + "gallery.xml";

				if (galleryFilePath != null && new File(_documentPath + galleryFilePath).exists()) {
					galleryFullPath = _documentPath + galleryFilePath;
				}

				File galleryFile = new File(galleryFullPath);

				if (galleryFile.exists() && galleryFile.canRead()) {
					AVEGalleryParser galleryParser = new AVEGalleryParser(_document, _documentPath, galleryFullPath);
					_document.setGallery(galleryParser.parseDocument());
				}
			}
		}

		// Reached when no start reader had a usable file name, since every later step needs a
		// document.
		if (_document == null) {
			throw new NullPointerException("AVEDocument is null.");
		}

		boolean assetFile = false;
		String guiPath = null;

		// A GUI path set through setGuiXmlPath takes precedence and is handed to the parser as an
		// asset, with no file existence check. Otherwise gui.xml is used, or magazine.xml for
		// magazines, and only if it exists in the folder.
		if (StringUtils.isNullOrEmpty(_guiXmlPath)) {
			String guifileName = "gui.xml";
			if (_currentDocumentType == AVEDocumentType.AVEDocumentTypeMag) {
				guifileName = "magazine.xml";
			}
			guiPath = _documentPath + File.separator + guifileName;
		} else {
			assetFile = true;
			guiPath = _guiXmlPath;
		}

		if (assetFile || new File(guiPath).exists()) {
			AVEGuiParser guiParser = null;

			if (assetFile) {
				guiParser = new AVEGuiParser(_context, _document, guiPath, true);
			} else {
				guiParser = new AVEGuiParser(_context, _document, guiPath, false);
			}
			guiParser.parseDocument();
		}
		// The TOC path comes from the start reader's "toc" attribute and is resolved relative to
		// the folder; when the file is missing, no TocContent is set.
		if (new File(_documentPath + File.separator + _document.getTocPath()).exists()) {
			TocContentParser tocParser = new TocContentParser(_documentPath, _documentPath + File.separator + _document.getTocPath());
			_document.setTocContent(tocParser.parseDocument());
		}

		// This is the default default browse bar (spreadBar)
		if (_currentDocumentType == AVEDocumentType.AVEDocumentTypePdf) {
			for (Enumeration<String> e = _document.getLayoutDesc().keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				if (_document.getLayoutDesc().get(key).getBrowseBar() == null) {
					_document.getLayoutDesc().get(key).setBrowseBar(new SpreadBarDescription());
				}
			}
		} else if (_currentDocumentType == AVEDocumentType.AVEDocumentTypeMag) {
			// This is the default default browse bar (stackBar or articleStack)
			Point deviceSize = DeviceUtils.getDisplaySize(_context);
			// Only layouts the GUI parser left without a browse bar get this generated stack bar.
			for (Enumeration<String> e = _document.getLayoutDesc().keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				LayoutDescription layoutDesc = _document.getLayoutDesc().get(key);
				if (layoutDesc.getBrowseBar() == null) {

					// Using screen ratio to determine screen orientation
					int widthScreen = deviceSize.x;
					int heightScreen = deviceSize.y;

					// The swap makes widthScreen the longer side regardless of how the device is
					// held. For example, 1080x1920 becomes width 1920 and height 1080.
					if ((float) widthScreen / heightScreen < 1) {
						// Portrait display
						widthScreen = deviceSize.y;
						heightScreen = deviceSize.x;
					}

					// Both sides start as a square of a quarter of the long side, rounded up; with
					// a 1920 long side that is 480x480. Both use widthScreen on purpose, so the
					// tile is square before the aspect adjustment.
					int articleWidth = (int) Math.ceil((double) widthScreen / 4);
					int articleHeight = (int) Math.ceil((double) widthScreen / 4);

					// When the layout has a positive size, the tile keeps the layout's aspect. A
					// wide layout (ratio1 > 1) shrinks the height; otherwise the width is scaled
					// by width/height.
					if (layoutDesc.getSize().width > 0 && layoutDesc.getSize().height > 0) {
						double ratio1 = layoutDesc.getSize().width / layoutDesc.getSize().height;
						double ratio2 = layoutDesc.getSize().height / layoutDesc.getSize().width;

						if (ratio1 > 1) {
							articleHeight = (int) (articleWidth * ratio2);
						} else {
							articleWidth = (int) (articleHeight * ratio1);
						}
					}

					StackBarDescription stackBarDescription = new StackBarDescription();
					stackBarDescription.setArticleGap(40);
					stackBarDescription.setPageGap(40);
					stackBarDescription.setBarPosition(0);
					stackBarDescription.setScrollDeceleration(0);
					stackBarDescription.setArticleWidth(articleWidth);
					stackBarDescription.setArticleHeight(articleHeight);

					layoutDesc.setBrowseBar(stackBarDescription);
				}
			}
		}

		// The default menu bar is applied only when the GUI XML did not define one.
		if (_document.getMenuBar() == null) {
			if (_currentDocumentType == AVEDocumentType.AVEDocumentTypePdf) {
				// This is the PDF default menubar
				_document.setMenuBar(MenuBarDescription.getDefaultPDFMenubar());
			} else if (_currentDocumentType == AVEDocumentType.AVEDocumentTypeMag) {
				// This is the MAG default menubar
				_document.setMenuBar(MenuBarDescription.getDefaultMAGMenubar(_context));
			}
		}

		// Magazines always get a zoom limit of 5 and the default page display, overriding whatever
		// the GUI parsing set.
		if (_currentDocumentType == AVEDocumentType.AVEDocumentTypeMag) {
			_document.getReaderSettings().setZoomMax(5);
			_document.getReaderSettings().setPageDisplay(PageDisplay.PageDisplayDefault);

		}

		// Takes the transition of the first page of the first layout of the first article, so the
		// parsed document must have at least one of each.
		PageTransition.TransitionType transitionType = _document.getArticles().get(0).getLayouts().get(0).getPages().get(0).getTransition().getType();
		_document.setPageTransitionType(transitionType);

		// Passing null makes getStatSettings read the descriptor again from disk.
		_document.setStatsSettings(getStatSettings(null));
	}

	/**
	 * Prefers documentInfo.proj and falls back to documentInfo.xml without checking that the
	 * latter exists. The stream is closed in the finally block whether or not parsing succeeds.
	 */
	public static Document createDomParserForPath(String docPath) throws Exception {
		Document dom;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		String documentInfo = docPath + "/" + "documentInfo.proj";

		if (!new File(documentInfo).exists()) {
			documentInfo = docPath + "/" + "documentInfo.xml";
		}
		InputStream inputStream = null;
		try {
			inputStream = InputStreamFactory.getInstance().createInputStream(documentInfo);

			dom = builder.parse(inputStream);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return dom;
	}

	/**
	 * Reuses domDoc when given, else parses the folder's descriptor. Requires a "readers" element;
	 * only the first one is read, and each of its direct child nodes becomes one Reader.
	 */
	public static List<Reader> parseDocumentInfo(String docPath, Document domDoc) throws Exception {
		Document dom;
		if (domDoc != null) {
			dom = domDoc;
		} else {
			dom = createDomParserForPath(docPath);
		}
		Element root = dom.getDocumentElement();

		List<Reader> readers = new ArrayList<Reader>();

		NodeList readersNode = root.getElementsByTagName("readers").item(0).getChildNodes();

		for (int i = 0; i < readersNode.getLength(); i++) {
			Node readerNode = readersNode.item(i);

			Reader reader = new Reader();
			reader.setId(attributeValue(readerNode, "id"));
			reader.setType(attributeValue(readerNode, "type"));
			reader.setDocumentFileName(attributeValue(readerNode, "fileName"));
			reader.setOrientation(attributeValue(readerNode, "orientations"));
			reader.setStartReader(parseBoolean(attributeValue(readerNode, "startReader")));
			reader.setToc(attributeValue(readerNode, "toc"));
			reader.setGallery(attributeValue(readerNode, "gallery"));
			// These optional attributes are only set when present, so the Reader keeps its own
			// defaults otherwise.
			if (attributeValue(readerNode, "templateName") != null) {
				reader.setTemplateName(attributeValue(readerNode, "templateName"));
			}
			if (attributeValue(readerNode, "engineName") != null) {
				reader.setEngineName(attributeValue(readerNode, "engineName"));
			}

			if (attributeValue(readerNode, "engineType") != null) {
				reader.setEngineType(parseInt(attributeValue(readerNode, "engineType")));
			}

			NodeList readerNodeChilds = readerNode.getChildNodes();
			int childsLength = readerNodeChilds.getLength();
			for (int j = 0; j < childsLength; j++) {
				Node readerNodeChild = readerNodeChilds.item(j);
				// Among a reader's children, only "profiles" and "link" are interpreted; any other
				// child is ignored.
				if (readerNodeChild.getNodeName().equals("profiles")) {
					NodeList profileNodes = readerNodeChild.getChildNodes();
					int profileNodesLength = profileNodes.getLength();
					for (int k = 0; k < profileNodesLength; k++) {
						Node profileNode = profileNodes.item(k);
						int profileID = parseInt(attributeValue(profileNode, "id"));
						String profileName = attributeValue(profileNode, "name");
						reader.addProfile(profileID, profileName);
					}
				} else if (readerNodeChild.getNodeName().equals("link")) {

					// Each "link" child yields a source-to-target map, stored under the link
					// element's own "target" attribute. A repeated source keeps the last target,
					// as HashMap.put overwrites.
					Map<String, String> linksMap = new HashMap<String, String>();
					NodeList linkNodes = readerNodeChild.getChildNodes();
					int linkNodesLength = linkNodes.getLength();
					for (int k = 0; k < linkNodesLength; k++) {
						Node linkNode = linkNodes.item(k);
						String linkSource = attributeValue(linkNode, "source");
						String linkTarget = attributeValue(linkNode, "target");
						linksMap.put(linkSource, linkTarget);
					}

					String linksMapTarget = attributeValue(readerNodeChild, "target");
					reader.addLinks(linksMapTarget, linksMap);
				}
			}
			readers.add(reader);
		}

		return readers;
	}

	/**
	 * A toc.xml at the folder root wins. Otherwise the first start reader whose toc file exists is
	 * used. Errors are only logged, so the result is null when nothing is found or parsing fails.
	 */
	public static TocContent parseTocFile(String docPath) {
		TocContent toc = null;
		if (new File(docPath + File.separator + "toc.xml").exists()) {
			TocContentParser tocParser = new TocContentParser(docPath, docPath + File.separator + "toc.xml");
			toc = tocParser.parseDocument();
		} else {
			try {
				Document documentDom = createDomParserForPath(docPath);
				List<Reader> readers = parseDocumentInfo(docPath, documentDom);
				for (Reader currentReader : readers) {
					boolean firstReader = currentReader.isStartReader();
					if (firstReader) {
						String tocFilePath = currentReader.getToc();
						if (new File(docPath + File.separator + tocFilePath).exists()) {
							TocContentParser tocParser = new TocContentParser(docPath, docPath + File.separator + tocFilePath);
							toc = tocParser.parseDocument();
							break;
						}
					}

				}
			} catch (Exception e) {
				Log.e("AVEDocumentControler.parseTocFile", "" + e);
			}
		}

		return toc;
	}

	/**
	 * With a null DOM, the descriptor is parsed here using the same .proj-then-.xml fallback as
	 * createDomParserForPath.
	 */
	private AVEDocumentDescription getDocumentDescription(Document dom) {
		AVEDocumentDescription documentDescription = null;
		try {
			if (dom == null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputStream inputStream = null;
				try {
					inputStream = InputStreamFactory.getInstance().createInputStream(new File(_documentPath + "/" + "documentInfo.proj").exists() ? _documentPath + "/" + "documentInfo.proj" : _documentPath + "/" + "documentInfo.xml");
					dom = builder.parse(inputStream);
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}

			// Under the documentInfo node, we are searching for the "document"
			// node
			NodeList documentNodes = dom.getDocumentElement().getElementsByTagName("document");

			// Created before the children are read, so a "document" element that is missing or
			// empty yields an empty description. It stays null only if an exception occurs before
			// this point.
			documentDescription = new AVEDocumentDescription();

			if (documentNodes.getLength() > 0) {
				Node documentNode = documentNodes.item(0);
				NodeList nodesList = documentNode.getChildNodes();

				for (int i = 0; i < nodesList.getLength(); i++) {
					Node childNode = nodesList.item(i);

					String nodeName = childNode.getNodeName();
					String nodeContent = childNode.getTextContent();

					// Child names are matched exactly against the fields listed here; unknown
					// children, such as text nodes, are skipped.
					if (nodeName.contentEquals("title")) {
						documentDescription.setTitle(nodeContent);
					} else if (nodeName.contentEquals("cover")) {
						documentDescription.setCoverPath(nodeContent);
					} else if (nodeName.contentEquals("author")) {
						documentDescription.setAuthor(nodeContent);
					} else if (nodeName.contentEquals("bookId")) {
						documentDescription.setBookID(nodeContent);
					} else if (nodeName.contentEquals("publisher")) {
						documentDescription.setPublisher(nodeContent);
					} else if (nodeName.contentEquals("creator")) {
						documentDescription.setCreator(nodeContent);
					} else if (nodeName.contentEquals("freeText")) {
						documentDescription.setFreeText(nodeContent);
					}
				}
			}

		} catch (Exception e) {
			Log.e("AVEDocumentController", "getDocumentDescription " + e.toString());
			e.printStackTrace();
		}

		return documentDescription;
	}

	/**
	 * Shared by both stats strategies; a missing issueId is stored as an empty string, not left
	 * unset.
	 */
	private static void parseCommon(StatSettings settings, Element element) {
		String issueId = "";
		if (element.hasAttribute("issueId")) {
			issueId = element.getAttribute("issueId");
		}
		settings.setIssueId(issueId);
	}

	private List<StatSettings> getStatSettings(Document dom) {
		List<StatSettings> statDescription = new ArrayList<StatSettings>();

		try {
			if (dom == null) {
				dom = createDomParserForPath(_documentPath);
			}

			// Under the documentInfo node, we are searching for the "stats"
			// node
			NodeList documentNodes = dom.getDocumentElement().getElementsByTagName("stats");

			// Every "stats" element anywhere under the root is considered, and each one cast to
			// Element. Elements without a type attribute, or with an unregistered type, add
			// nothing.
			for (int i = 0; i < documentNodes.getLength(); i++) {
				Element documentNode = (Element) documentNodes.item(i);

				if (documentNode.hasAttribute("type")) {
					String type = documentNode.getAttribute("type");
					if (sMapStatSettings.containsKey(type)) {
						ProcessSettings p = sMapStatSettings.get(type);
						statDescription.add(p.process(documentNode));
					}
				}

			}

		} catch (Exception e) {
			// On any failure, the settings collected so far are still returned rather than an
			// empty list.
			Log.e("AVEDocumentController", "getStatDescription " + e.toString());
			e.printStackTrace();
		}

		return statDescription;
	}

	/**
	 * Reads the descriptor from disk on each call, independent of any earlier parse.
	 */
	public AVEDocumentDescription getDocumentDescription() {
		return getDocumentDescription(null);
	}

	/**
	 * Null until buildDocumentFromAveFolder has run; a PDF path never fills it.
	 */
	public List<Reader> getReaders() {
		return _readers;
	}

	public void setOnDocumentParsedListener(OnAVEDocumentParsedListener onAVEDocumentParsedListener) {
		_onAVEDocumentParsedListener = onAVEDocumentParsedListener;
	}

	/**
	 * A no-op when no listener is registered, so a result posted before
	 * setOnDocumentParsedListener is simply dropped.
	 */
	public void performAVEDocumentParsedListener(boolean success, AVEDocument document) {
		if (_onAVEDocumentParsedListener != null) {
			_onAVEDocumentParsedListener.onAVEDocumentParsed(success, document);
		}
	}

	public void setGuiXmlPath(String guiXmlPath) {
		// Null or empty input is ignored, so once a GUI path is set it cannot be cleared through
		// this setter.
		if (!StringUtils.isNullOrEmpty(guiXmlPath)) {
			_guiXmlPath = guiXmlPath;
		}
	}
}
