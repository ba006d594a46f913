package com.landeto.cedmobile.model.mob;

import android.content.Context;

import com.landeto.cedmobile.controller.util.ListUtil;
import com.landeto.cedmobile.model.dao.asset.AssetDAO;
import com.landeto.cedmobile.model.dao.book.BookDAO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Singleton for BookBag Data, holder for the hashmap of books and downloaded assets
 */
public class Bookbag 
{
	/**
	 * Null until init runs; the book observer adds to and removes from this same list, so it must
	 * be set before any book update arrives.
	 */
	private static List<CEPBookVO> books = null;
	
	private static final String LOG_TAG = "Bookbag";
	
	/**
	 * Keyed by CEPBookVO, whose equals and hashCode go through the iAtlas BookVO and its book ID,
	 * so a replaced book instance still finds its wrappers when those compare equal.
	 */
	private static Map<CEPBookVO, Vector<AssetDetailWrapper>> wrappersByBook = new HashMap<CEPBookVO, Vector<AssetDetailWrapper>>();

	
	/**
	 * Keeps the books list and the wrapper map in step with BookDAO changes.
	 */
	private static BookDAO.BookDaoObserver bookObserver = new BookDAO.BookDaoObserver()
	{	
		@Override
		public void bookUpdated(CEPBookVO updatedBook) 
		{
			final String bookID = updatedBook.getiAtlasBook().getBookID();
			// Lookup by book ID returns the first match, so only one of several books sharing an
			// ID is replaced.
			CEPBookVO localBook = findBook(bookID);
			
			List<CEPBookVO> mapped = bookMap.get( bookID );
			
			if ( localBook != null )  // if we found the book the BookBag library, replace it.
			{
				 ListUtil.replaceObjectInList( localBook, updatedBook, books );
				 if ( mapped != null )
					 ListUtil.replaceObjectInList( localBook, updatedBook, mapped );
			}
			else
			{
				// new book being added
				books.add( updatedBook );
				if ( mapped == null )
					bookMap.put( bookID, mapped = new ArrayList<CEPBookVO>() );
				mapped.add( updatedBook );
			}
			
			// updateWrappers is skipped when the book has no iAtlas book, though getBookID above
			// was already called on it.
			final BookVO book = updatedBook.getiAtlasBook();
			
			if ( book != null )
				updateWrappers( updatedBook );
		}
		
		@Override
		public void bookDeleted(CEPBookVO deletedBook) 
		{
			// Both removals rely on CEPBookVO.equals, so any book equal to the deleted one is
			// dropped.
			books.remove( deletedBook );
			
			wrappersByBook.remove( deletedBook );
			
			for ( Iterator<List<CEPBookVO>> it = bookMap.values().iterator(); it.hasNext(); )
			{
				List<CEPBookVO> mapped = it.next();
				mapped.remove( deletedBook );
				if ( mapped.isEmpty() )
					it.remove();
			}
		}
	};

	/**
	 * Observer of the AssetDAO singleton.  Whenever Assets are updated, this class 
	 * will make note.
	 */
	private static AssetDAO.AssetDaoObserver assetObserver = new AssetDAO.AssetDaoObserver() 
	{			
		/**
		 * The methods below update the AssetDetailWrapper instances after
		 * the data regarding an Asset comes in.
		 */
		@Override
		public void assetUpdated(CEPAssetVO asset) 
		{
			String bookID = asset.getBookId();
			
			Vector<AssetDetailWrapper> assets = getAssets(bookID);
			
			if (assets == null)
				return;
			
			AssetDetailWrapper tmp = null;
			// Matching is by asset ID only; an asset with no current wrapper is ignored rather
			// than added.
			for (AssetDetailWrapper wrapper : assets)
				if (wrapper.asset.getiAtlasAsset().getAssetID().equals(asset.getiAtlasAsset().getAssetID()))
					{ tmp = wrapper; break; }
			
			if (tmp != null)
			{
				// A fresh wrapper holds the new asset data but keeps the old status, so an update
				// does not reset status.
				AssetDetailWrapper wrapper = new AssetDetailWrapper(asset);
				wrapper.status = tmp.status;
			
				ListUtil.replaceObjectInList(tmp, wrapper, assets);
			}
		}	
				
		@Override
		public void assetDeleted(CEPAssetVO asset) 
		{
			String bookID = asset.getBookId();
			AssetDetailWrapper tmp = null;
			
			Vector<AssetDetailWrapper> assets = getAssets(bookID);
			
			if (assets == null)
				return;
			
			for (AssetDetailWrapper wrapper : assets)
				if (wrapper.asset.getiAtlasAsset().getAssetID().equals(asset.getiAtlasAsset().getAssetID()))
					{ tmp = wrapper; break; }
			
			if (tmp != null)
				assets.remove(tmp);
		}

		@Override
		public void assetsUpdated(List<CEPAssetVO> assets) 
		{
			for (CEPAssetVO a : assets)
				assetUpdated(a);
		}

		@Override
		public void assetsDeleted(List<CEPAssetVO> assets) 
		{
			for (CEPAssetVO a : assets)
				assetDeleted(a);
		}
	};
	
	private static HashMap<String, List<CEPBookVO>> bookMap = new HashMap<String, List<CEPBookVO>>();
	
	/** 
	 * Completely private constructor 
	 */
	private Bookbag() {}
	
	/**
	 * Generates the map of books to their Assets
	 * @param books
	 * @return The populated map of all the CEPBookVOs to their AssetDetailWrappers.
	 */
	private static Map<CEPBookVO, Vector<AssetDetailWrapper>> init(List<CEPBookVO> books)
	{
		// Observers are added on every init call, and getBooks(Context) calls init each time.
		AssetDAO.addObserver(assetObserver);
		BookDAO.addObserver(bookObserver);
		
		// The fetched list is kept as is, not copied, so the observers change the caller's list
		// too.
		Bookbag.books = books;
		
		// Create a map that matches book IDs with books.  We might have multiple books, but always the same book ID
		
		bookMap.clear();
		
		if (books != null)
		{
			for (CEPBookVO book : books)
			{
				updateWrappers(book);  // do population of the wrapper image
			
				String bookID = book.getiAtlasBook().getBookID();
				// Several books can share one book ID, so each ID maps to a list.
				if (bookMap.containsKey(bookID))
					bookMap.get(bookID).add(book);
				else
				{
					List<CEPBookVO> bookList = new ArrayList<CEPBookVO>();
					bookList.add(book);
					bookMap.put(bookID, bookList);
				}
			}			
		}

		return wrappersByBook;
	}
	
	/**
	 * Finds a matching CEPBookVO for this ID
	 * @param bookID
	 * @return The first CEPBookVO we find with that bookID, null if nothing is found.
	 */
	protected static CEPBookVO findBook(String bookID)
	{
		if ( books != null )
        {
	        for ( CEPBookVO book : books )
	        {
	        	if (book.getiAtlasBook().getBookID().equals(bookID))
	        		return book;
	        }
        }
        
        return null;
	}
	
	/**
	 * Updates the entire internal array list of wrappers.  Call this when the Assets
	 * within a CepBok change for some reason.
	 * 
	 * @param book The book to update
	 */
	protected static synchronized void updateWrappers( CEPBookVO book )
	{
		// The wrapper map is only written here inside this lock; the observers and readers do not
		// take it.
		Vector<AssetDetailWrapper> wrappers = wrappersByBook.get(book);
		
		if (wrappers == null)
		{
			wrappers = AssetDetailWrapper.wrap(book.getCepAssets());
			wrappersByBook.put(book, wrappers);
		}
		else
		{
			// The list is rebuilt from the book's current assets, so assets no longer in the book
			// drop out and new ones get fresh wrappers.
			Vector<AssetDetailWrapper> tmp = new Vector<AssetDetailWrapper>();
			
			// We have old assets, so we want to be sophisitcated
			
			for (CEPAssetVO asset : book.getCepAssets())
			{
				// A default wrapper goes in first and is swapped below for one carrying the old
				// status when the asset ID already had a wrapper.
				tmp.add(new AssetDetailWrapper(asset));
				
				AssetDetailWrapper oldWrapper = findWrapperForAssetID(asset.getiAtlasAsset().getAssetID(), wrappers);
				
				if (oldWrapper != null)
				{
					AssetDetailWrapper wrapper = new AssetDetailWrapper(asset);
					wrapper.status = oldWrapper.status; // Make sure the new wrapper matches the old for these properties
					ListUtil.replaceObjectInList(oldWrapper, wrapper, tmp);
				}
			}
			
			// A new Vector replaces the old one, so callers holding the old Vector see no later
			// changes.
			wrappersByBook.put(book, tmp);  // add a freshly sized list into our array of wrappers
		}
	}
	
	/**
	 * Returns the wrapper for a given assetID
	 * 
	 * @param assetID The ID to search for
	 * @param wrappers The list of wrappers to search
	 * @return The found wrapper, null if nothing was found
	 */
	private static AssetDetailWrapper findWrapperForAssetID(final String assetID, final List<AssetDetailWrapper> wrappers )
	{
		// A null list, as from getAssets for an unknown book, gives null.
		if (wrappers != null)
		{
			for ( AssetDetailWrapper wrapper : wrappers)
			{
				if ( wrapper.asset.getiAtlasAsset().getAssetID().equals( assetID ) )
					return wrapper;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the live static map itself, not a copy.
	 */
	public static Map<CEPBookVO, Vector<AssetDetailWrapper>> getInstance()
	{
		return wrappersByBook;
	}
	
	/**
	 * Retrieves the list of assets for a given BookVO
	 * @param book
	 * @return The list of wrappers inside the wrapper map
	 */
	public static Vector<AssetDetailWrapper> getAssets( CEPBookVO book )
	{
		return wrappersByBook.get(book);
	}
	
	/**
	 * Given the ID of a CEPBookVO, find all Assets inside that book
	 * 
	 * @param bookID The book to look for
	 * @return The Assets within that book, null if bookID isn't found
	 */
	private static Vector<AssetDetailWrapper> getAssets( final String bookID )
	{
		CEPBookVO book = findBook(bookID);
		
		return (book != null) ? getAssets(book) : null;
	}
	
	/**
	 * @return The list of books, freshly loaded and initialized.
	 */
	public static List<CEPBookVO> getBooks( final Context context )
	{
		init(BookDAO.fetchAllBooks(context));

		return books;
	}

	/**
	 * @param bookIDs - the Book ID to look up
	 * @return The books with that Book ID, null if none are known
	 */
	public static List<CEPBookVO> getBooks( String bookIDs, Context context )
	{
		// The books are loaded through init on first use, so bookMap is built before the lookup.
		if ( books == null )
			init( BookDAO.fetchAllBooks( context ) );

		return bookMap.get( bookIDs );
	}

	/**
	 * Find all of the instances of the Asset wrappers for a particular assetID
	 * within the BookBag.
	 * 
	 * @param assetID
	 * @param context
	 * @return A Vector of the wrappers with that asset
	 */
	public static Vector<AssetDetailWrapper> getBookBagAssets( String assetID, Context context )
	{
		Vector<AssetDetailWrapper> assets = new Vector<AssetDetailWrapper>();
		
		// Each getBooks call here reloads all books and runs init again.
		if (getBooks(context) != null)
		{
			for (CEPBookVO bag : getBooks( context ))
				for (AssetDetailWrapper tmp : getAssets(bag))
					if (tmp.asset.getiAtlasAsset().getAssetID().equals(assetID))
						{ assets.add(tmp); break; }
		}
		
		return assets;
	}

	/**
	 * Do we have any data in the BookBag data structure?
	 * 
	 * @return true if books is null or empty
	 */
	public static boolean isEmpty() 
	{
		return (books == null) || books.isEmpty();
	}
	
	public static AssetDetailWrapper getWrapper(CEPAssetVO asset)
	{
		Vector<AssetDetailWrapper> assets = getAssets(asset.getBookId());
		return findWrapperForAssetID(asset.getiAtlasAsset().getAssetID(), assets);
	}
	
	public static AssetDetailWrapper getWrapperFromDestination(String destination)
	{
		// Returns the first wrapper in book order whose destination filename equals the given one;
		// a null destination throws.
		if (books != null)
		{
	        for (CEPBookVO book : books)
	        	for (AssetDetailWrapper wrapper : getAssets(book))
	        		if (destination.equals(wrapper.getDestinationFilename()))
	        			return wrapper;
        }
        
        return null;
	}
}
