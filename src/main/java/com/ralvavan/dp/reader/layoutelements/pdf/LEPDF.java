/*
 * Layout element that renders a PDF page through _pdfView, taking its memory size from that view
 * and keeping the view's scale in step with the element's scale.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PDFTileView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LayoutElement to handle PDF
 * 
 */
public class LEPDF extends AbsLEPDF<LEPDFDescription>
{
	private final AtomicBoolean _generatePreviewWasCanceled = new AtomicBoolean(false);

	protected boolean _onlyWhenScaled = false;
	
	private Bitmap _previewLaoded;

	public LEPDF(Context context)
	{
		super(context);
	}

	/**
	 * Builds a fresh description from the frame, makes it the PDF view's data source, and starts
	 * with zero-sized layout params.
	 */
	public void initWithoutDescription(Constants.Rect relativeFrame, Constants.Size originalPageModelSize) 
	{
		_layoutElementDescription = new LEPDFDescription();
		_layoutElementDescription.setRelativeFrame(relativeFrame, originalPageModelSize);
		_pdfView.setDataSource(_layoutElementDescription);
		FrameLayout.LayoutParams newElasticLayoutParams = new FrameLayout.LayoutParams(0, 0, 0);
		newElasticLayoutParams.setMargins(0, 0, 0, 0);
		setLayoutParams(newElasticLayoutParams);
	}

	public void onStart()
	{

	}

	public void onUnload()
	{
		super.onUnload();
	}

	public void onAllTilesLoaded(PDFTileView pdfTileView) 
	{
		
	}
	
	@Override
	protected long onComputeMemorySize()
	{
		// The reported memory size is whatever the PDF view computes for its content.
		return _pdfView.computeMemorySize();
	}

	@Override
	public void setFactorScale(double factorScale)
	{
		super.setFactorScale(factorScale);
		// The view scale is the product of the two scale factors; for example, _scale 2.0 and
		// _layoutScale 0.5 give 1.0f.
		_pdfView.setCurrentScale((float) (_scale * _layoutScale));
	}
}
