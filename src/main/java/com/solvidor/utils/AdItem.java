/*
 * A serialisable data holder for one ad, passed between screens and listeners. Its fields are
 * public and set directly. distance and extraFields default to empty strings and extraFieldsList
 * to an empty list. The other references start as null, and adStatus and expired start at 0. Any
 * nested object that is not null must itself be Serializable when the ad is serialised.
 */
package com.solvidor.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AdItem implements Serializable{
	private static final long serialVersionUID = -428380069247277101L;
	public boolean isSelected;
	public String id;
	public String categoryId;
	public String title;
	public String location;
	public String metaDes;
	public String description;
	public String listDescription;
	public String adLink;
	public String primaryImage;
	public String price;
	public String badgeName;
	public String adPostedDate;
	public String expiryDate;
	public String totalAdViews;
	public boolean showContact;
	public UserInfo userInfo;
	public int adStatus = 0;
	public int expired = 0;
	public String zoomLevel;
	public String condition;
	public String latitude;
	public String longitude;
	public String distance = "";
	public String zipCode;
	public String adType;
	public String tags;
	public String extraFields = "";
	public boolean authorisedDelete;
	public boolean authorisedEdit;
	public ArrayList<ImageInfo> imagesInfoList;
	public HashMap<String, String> uiProperties;
	public LinkedHashMap<String, String> extraProperties;
	public ArrayList<FieldOption> extraFieldsList = new ArrayList<FieldOption>();
}
