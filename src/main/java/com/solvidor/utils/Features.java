package com.solvidor.utils;

/**
 * A plain holder for feature settings, kept as strings.
 */
public class Features {
public String expire_ads;
public String show_contact;
public String package_ads_valid_days;
public String package_enable_expiry_date_edit;
}
