/*
 * Parses an animated-image element into an LEAnimatedImageDescription: the root's attributes set
 * playback options and each fileSource child adds frames. A folder source is expanded into one
 * frame per file by listing the directory on disk, and any other source is added as a single
 * frame. Events inside an action are left to the base LEParser.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;

import java.io.File;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <animatedImage loop autoPlay frameRate direction indicatorStyle>} with either one
 * {@code <fileSource type="folder">} (every file of the folder is a frame, in name order) or one
 * {@code <fileSource>} per frame.
 */
public class LEAnimatedImageParser extends LEParser<LEAnimatedImageDescription> {

    public LEAnimatedImageParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEAnimatedImageDescription getLayoutElementDescription() {
        return getDescription(LEAnimatedImageDescription::new);
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (isParsingAction()) {
            return;
        }
        // frameRate and direction are only set when present, so the description keeps its defaults
        // otherwise.
        if (getDepth() == 1) {
            _layoutElementDescription.setLoop(Constants.parseBoolean(attributes.getValue("loop")));
            _layoutElementDescription.setAutoPlay(Constants.parseBoolean(attributes.getValue("autoPlay")));
            if (attributes.getValue("frameRate") != null) {
                _layoutElementDescription.setAnimationFrameRate(Constants.parseFloat(attributes.getValue("frameRate")));
            }
            if (attributes.getValue("direction") != null) {
                _layoutElementDescription.setDirection(Constants.parseInt(attributes.getValue("direction")));
            }
            _layoutElementDescription.setIndicatorStyle(Constants.parseInt(attributes.getValue("indicatorStyle")));
        } else if (localName.equalsIgnoreCase("fileSource")) {
            FileSource fileSource = parserFileSource(attributes);
            // A folder source is kept as the description's file source and expanded into frames.
            // Other types are added one per element, in document order.
            if (fileSource.getType() == Constants.FileSourceType.Folder) {
                _layoutElementDescription.setFileSource(fileSource);
                addFolderFrames(fileSource);
            } else {
                _layoutElementDescription.addFileSource(fileSource);
            }
        }
    }

    /**
     * listFiles returns null when the path is not a readable directory; no frames are added in
     * that case.
     */
    private void addFolderFrames(FileSource folder) {
        File[] files = new File(folder.getAbsoluteFilePath()).listFiles();
        if (files == null) {
            return;
        }
        // Files are sorted by path name as text, so frame10.png sorts before frame2.png; numbered
        // frames need zero padding.
        Arrays.sort(files);
        for (File file : files) {
            // Subdirectories and dot-prefixed files are skipped.
            if (file.isFile() && !file.getName().startsWith(".")) {
                FileSource frame = new FileSource();
                frame.setType(Constants.FileSourceType.File);
                // The relative path is the folder's relative path plus the file name, e.g. anim +
                // separator + f01.png.
                frame.setRelativePath(folder.getRelativePath() + File.separator + file.getName());
                frame.setAbsoluteFilePath(file.getAbsolutePath());
                _layoutElementDescription.addFileSource(frame);
            }
        }
    }
}
