package com.landeto.cedmobile.controller.util;

import android.text.TextUtils;
import android.util.Log;

import com.landeto.cedmobile.model.EPubReader.EPubCache;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.DataSourceContainer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Detects the vendor and format of a downloaded book from its manifest XML, and holds related book
 * and asset helpers.
 */
public class BookFileUtil {
	public static final String COMPRESSED_FILE_EXTENSION = ".epub";
	public static final String CONTENT_TYPE_RD14 = "RD14";

	private static final String	TAG											= "BookFileUtil";
	private static final String	KITABOO										= "kitaboo";
	private static final String	HURIX										= "hurix";

	private static final String	VITAL_SOURCE								= "vital source";
	private static final String	HTML5										= "html5";
	private static final String	CHAPTER_BASED_GROUP_CODE					= "E";
	public static final String	EPUB_METADATA_GROUP_CODE					= "F";

	private static final String HURIX_CONFIG_PATH							= "assets";
	private static final String	VS_BOOK_XML									= "book.xml";
	private static final String	HURIX_BOOK_XML								= "web.xml";

	private static final String HURIX_VENDOR_NODE_ATTRIBUTE					= "id";
	public static final String ZIP_FILE_EXTENSION								= ".zip";
	private static final String CONTENT_TYPE_OCR								= "OCR";
	private static final String CONTENT_TYPE_SPIRE							= "SPIRE";

	/** Transaction state */
	public enum TransactionState {
		NOT_STARTED,
		PROCESSING,
		COMPLETE
	}

	/** Download state of resource files for a book */
	public enum ResourceDownloadState {
		NOT_DOWNLOADING,
		DOWNLOADING,
		DOWNLOADED
	}

	/** Unzip state of a book */
	public enum UnzipState {
		NOT_UNZIPPED,
		UNZIPPING,
		COMPLETE
	}

	/**
	 * Check if the base content directory holds VS xml config file names 'book.xml'
	 * 
	 * @param baseDir - base content directory of the book
	 */
	private static boolean hasVSXmlConfigFile(String baseDir) {
		return FileUtil.fileWithNameExists(baseDir, VS_BOOK_XML);
	}

	/** Check if the modified structure holds Hurix config file names 'web.xml' */
	private static boolean hasHurixXmlConfigFile(String baseDir) {
		StringBuilder builder = new StringBuilder();
		builder.append(baseDir);
		builder.append(File.separator);
		builder.append(HURIX_CONFIG_PATH);
		return FileUtil.fileWithNameExists(builder.toString(), HURIX_BOOK_XML);
	}

	enum BOOK_MANIFEST_VALUE {
		VENDOR("vendor"), 	// Identifies which vendor's formaat the ebook is 
		FORMAT("format"), 	// An ebook has a certain format such as HTML5
		VERSION("version"); // Ebook version

		private final String	keyName;

		BOOK_MANIFEST_VALUE(String s) {
			keyName = s;
		}

		public String getKeyName() {
			return keyName;
		}
	}

	/** 
	 * Method to return the various fields of an ebook manifest xml file at root level 
	 * @param field - The manifest field type such as version, vendor, format etc  
	 * @param baseLocation - Expected to point to the base location of an ebook, or highest level
	 *            of an ebook directory
	 * @return  string value of the field we are looking for, null otherwise
	 * */
	private static String getManifestField(BOOK_MANIFEST_VALUE field, String baseLocation) {
		String result = null;

		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setIgnoringElementContentWhitespace(true);
			// do not expand entities declared in downloaded manifests
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;

			// The Hurix manifest is checked first, so a directory holding both manifests is read
			// as Hurix.
			if (hasHurixXmlConfigFile(baseLocation)) {
				StringBuilder builder = new StringBuilder();
				builder.append(baseLocation);
				builder.append(File.separator);
				builder.append(HURIX_CONFIG_PATH);
				builder.append(File.separator);
				builder.append(HURIX_BOOK_XML);
				// The stream is never closed here. Any parse or IO failure is caught below and
				// yields null.
				doc = dBuilder.parse(new FileInputStream(builder.toString()));
			}
			else if (hasVSXmlConfigFile(baseLocation)) {
				StringBuilder builder = new StringBuilder();
				builder.append(baseLocation);
				builder.append(File.separator);
				builder.append(VS_BOOK_XML);
				doc = dBuilder.parse(new FileInputStream(builder.toString()));
			}

			if (doc != null) {

				// The loop reads only direct children of the root element, so nested fields are
				// not found.
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getDocumentElement().getChildNodes();

				for (int i = 0; i < nodeList.getLength(); i++) {
					String nodeName = nodeList.item(i).getNodeName();
					// Only the first child whose tag matches the field, ignoring case, decides the
					// result.
					if (nodeName.equalsIgnoreCase(field.getKeyName())) {
						if (nodeName.equalsIgnoreCase(BOOK_MANIFEST_VALUE.VENDOR.getKeyName())) {
							//If the xml node is <vendor id="hurix"></vendor>
							if (nodeList.item(i).hasAttributes() && nodeList.item(i)
											.getAttributes()
											.getNamedItem(HURIX_VENDOR_NODE_ATTRIBUTE)
								!= null) {
								//Then we return the id="hurix", or whatever it is 
								result = nodeList.item(i)
										.getAttributes()
										.getNamedItem(HURIX_VENDOR_NODE_ATTRIBUTE)
										.getTextContent()
										.toLowerCase();
								// A vendor given as an id attribute wins over the element's text.
								// Both forms are lowercased.
								return result;
							}
						}

						if (nodeList.item(i).getTextContent() != null) {
							// The text is returned untrimmed. Only getEbookVersion trims its
							// result.
							return nodeList.item(i).getTextContent().toLowerCase();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Obtains the version of the eBook at a certain path
	 * @param baseLocation - base directory of the book
	 * @return Returns the version of the eBOok, null if it is not found
	 */
	public static String getEbookVersion(String baseLocation) {
		String version = getManifestField(BOOK_MANIFEST_VALUE.VERSION, baseLocation);
		// Trimming makes a manifest value like " 2.1 \n" compare as "2.1".
		return version != null ? version.trim() : null;
	}

	/**
	 * Checks which vendor the ebook is from
	 * @param baseLocation - base directory of the book
	 * @return Returns the vendor of the e book, such as hurix or VS
	 */
	public static String getEbookVendor(String baseLocation) {
		return getManifestField(BOOK_MANIFEST_VALUE.VENDOR, baseLocation);
	}

	/**
	 * Checks which format the ebook has
	 * @param baseLocation - base directory of the book
	 * @return Returns the format of the e book, such as html5
	 */
	public static String getEbookFormat(String baseLocation) {
		return getManifestField(BOOK_MANIFEST_VALUE.FORMAT, baseLocation);
	}

	/**
	 * Checks output directory for VS-specific xml
	 * @param baseLocation - output directory for downloaded book
	 * @return - boolean for whether book a is a VS book
	 */
	public static boolean isVSBook(String baseLocation) {
		boolean isVSTextbook = false;

		String vendor = getEbookVendor(baseLocation);
		String format = getEbookFormat(baseLocation);
		if (vendor != null && format != null) {
			// A book counts as VS only when the vendor is "vital source" and the format is html5
			// at the same time.
			if (vendor.equalsIgnoreCase(VITAL_SOURCE) && format.equalsIgnoreCase(HTML5)) {
				isVSTextbook = true;
			}
		}

		return isVSTextbook;
	}

	/**
	 * Checks output directory for Kitaboo-specific xml
	 * @param baseLocation - output directory for downloaded book
	 * @return - boolean for whether book a is a Kitaboo book
	 */
	public static boolean isKitabooBook(String baseLocation) {
		boolean isKitabooTextbook = false;

		String vendor = getEbookVendor(baseLocation);

		if (vendor != null) {
			// The Kitaboo test matches on the vendor string "hurix", not on "kitaboo".
			if (vendor.equalsIgnoreCase(HURIX)) {
				isKitabooTextbook = true;
			}
		}

		return isKitabooTextbook;
	}

	/** Checks whether the book directory contains a PDF.
	 *
	 * @param baseLocation - output directory for downloaded book
	 * @return True if the book contains a PDF, false otherwise or on error.
	 */
	public static boolean isPDFBook(String baseLocation) {
		boolean isPDF = false;

		try {
			isPDF = FileUtil.destContainsPdf(new File(baseLocation, "/"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isPDF;
	}

	/**
	 * The asset directory is the storage directory joined with the asset id.
	 */
	public static String getFilepathOfAsset(String assetID) {
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtil.getStorageDirectory().getPath());
		sb.append(File.separator);
		sb.append(assetID);
		Log.d("Asset filepath ", sb.toString());
		return sb.toString();
	}

	public static boolean hasResources(CEPBookVO cepBookVO) {
		return !TextUtils.isEmpty(getBookResourceId(cepBookVO));
	}

	/**
	 * The result is true if any one asset directory holds a Hurix manifest. A null asset list
	 * gives false.
	 */
	public static boolean isKitaboo(CEPBookVO cepBookVO) {
		List<CEPAssetVO> cepAssetVOS = cepBookVO.getCepAssets();
		if (cepAssetVOS != null) {
			for (CEPAssetVO cepAssetVO : cepAssetVOS) {
				String baseLocation = BookFileUtil.getFilepathOfAsset(cepAssetVO.getiAtlasAsset().getAssetID());

				if (BookFileUtil.isKitabooBook(baseLocation)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isVitalSource(CEPBookVO cepBookVO) {
		List<CEPAssetVO> cepAssetVOS = cepBookVO.getCepAssets();
		if (cepAssetVOS != null) {
			for (CEPAssetVO cepAssetVO : cepAssetVOS) {
				String baseLocation = BookFileUtil.getFilepathOfAsset(cepAssetVO.getiAtlasAsset().getAssetID());

				if (BookFileUtil.isVSBook(baseLocation)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the bookResourceId based on available inputs
	 * 
	 *
	 * @param cepBookVO bookVO
	 * @return bookResourceId, null if OCR or SPIRE
	 */
	public static String getBookResourceId(CEPBookVO cepBookVO){
		// With an iAtlas book present, a null content area would throw here rather than return
		// null.
		if(cepBookVO.getiAtlasBook()!= null) {
			String bookContentArea = cepBookVO.getiAtlasBook().getBookContentArea();
			// for OCR or SPIRE books there should be no resources
			if(!bookContentArea.equalsIgnoreCase(CONTENT_TYPE_SPIRE) && !bookContentArea.equalsIgnoreCase(CONTENT_TYPE_OCR)){
				return cepBookVO.getiAtlasBook().getBookLibraryID();
			}
		}
		return null;
	}

	/**
	 * Chapter-based assets (code "E") add no entry, so the returned list can be shorter than the
	 * input.
	 */
	public static List<Boolean> epubBookCheck(List<CEPAssetVO> listOfAssets) {
		List<Boolean> booleanList = new ArrayList<>();
		for (CEPAssetVO cepAssetVO : listOfAssets) {
			String assetGroupCode = cepAssetVO.getiAtlasAsset().getAssetGroupCode();

			if (assetGroupCode != null) {
				if (assetGroupCode.equals(EPUB_METADATA_GROUP_CODE)) {
					booleanList.add(true);
				}
				else if (!assetGroupCode.equals(EPUB_METADATA_GROUP_CODE)
					&& !assetGroupCode.equals(CHAPTER_BASED_GROUP_CODE)) {
					booleanList.add(false);
				}
			} else {
				booleanList.add(false);
			}
		}
		return booleanList;
	}

    /**
     * Every data source's download is cancelled before its files are cleaned up, so no download
     * keeps writing into removed files.
     */
    public static void deleteEPub(String cepAssetId) {
        if (!TextUtils.isEmpty(cepAssetId)) {
            Book book = EPubCache.getBookByAssetId(cepAssetId);
            if (book != null) {
                for (DataSourceContainer container : book.getDataSources()) {
                    container.cancelDownload();
                    container.cleanup();
                }
            }
        }
    }

    public static void deleteEPub(Book book) {
        if (book != null) {
            for (DataSourceContainer container : book.getDataSources()) {
                container.cancelDownload();
                container.cleanup();
            }
        }
    }

    /**
     * For example, "PREMIUM" becomes "Premium Edition". An empty edition type throws on substring,
     * and both branches format the same way.
     */
    public static String getEditionDisplay(CEPBookVO book) {
        StringBuilder sb = new StringBuilder();
        String bookEditionType = book.getiAtlasBook().getBookEditionType();
        if (book.getiAtlasBook().getBookContentArea().equals(BookFileUtil.CONTENT_TYPE_RD14)) {
            bookEditionType = book.getiAtlasBook().getBookEditionType()
                    .substring(0, 1).toUpperCase() + book.getiAtlasBook().getBookEditionType()
                    .substring(1).toLowerCase();
        } else {
            bookEditionType = bookEditionType.substring(0, 1).toUpperCase() + bookEditionType
                    .substring(1).toLowerCase();
        }
        sb.append(bookEditionType);
        sb.append(" Edition");
        return sb.toString();
    }
}
