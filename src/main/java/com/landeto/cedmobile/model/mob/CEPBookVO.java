package com.landeto.cedmobile.model.mob;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * Wraps an iAtlas BookVO and adds the list of CEPAssetVO for that book.
 */
public class CEPBookVO implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private BookVO			iAtlasBook;
	private List<CEPAssetVO> 	cepAssets;
	
	public CEPBookVO(BookVO iAtlasBook){
		setiAtlasBook(iAtlasBook);
	}
	
	/** GETTER/SETTERS **/
	
	public BookVO getiAtlasBook() {
		return iAtlasBook;
	}

	private void setiAtlasBook(BookVO iAtlasBook) {
		this.iAtlasBook = iAtlasBook;
	}
	
	/**
	 * Null until setCepAssets is called.
	 */
	public List<CEPAssetVO> getCepAssets() {
		return cepAssets;
	}
	
	/**
	 * In addition to setting the internal list of CEPAssetVO instances, create
	 * a vector of the iAtlas level AssetVO instances and dump them into the book level
	 * ivar
	 * @param bookAssets
	 */
	public void setCepAssets(List<CEPAssetVO> bookAssets) {
		// The given list is stored as is and also mirrored into the BookVO's assets; a null list
		// throws.
		cepAssets = bookAssets;
		Vector<AssetVO> iaAssets = new Vector<AssetVO>();
		
		for ( CEPAssetVO cep : cepAssets )
		{
			iaAssets.add( cep.getiAtlasAsset() );
		}
		
		this.getiAtlasBook().setBookAssets( iaAssets );
	}
	
    public boolean equals(Object other) {
        boolean equal=false;
        if ( other instanceof CEPBookVO)
        {
        	CEPBookVO otherBook = (CEPBookVO ) other;
        	
        	// Equality and the hash depend only on the iAtlas book, so two wrappers of the same
        	// BookVO are interchangeable as map keys.
        	equal = getiAtlasBook().equals( otherBook.getiAtlasBook() );
        }

        return equal;
    }

    public int hashCode() {
        return getiAtlasBook().getBookID().hashCode();
    }
}
