/*
 * Keeps one lazily created shared holder for the app's functionality, color and publisher sections
 * and three AppConfig lists. Construction builds placeholder sections and then at once replaces
 * them through loadSavedDataFrom. That method constructs each section from a Context. The lists
 * and the last update date change only through setters, and the getters hand out the stored
 * objects themselves.
 */
package com.mellabex.library.model.appconfig;

import android.content.Context;

import com.mellabex.library.MellabexLib;

import java.util.ArrayList;

public class ApplicationConfiguration {
	
	private FunctionalityConfiguration functionality;
	private ColorConfiguration color;
	private PublisherConfiguration publisher;
	private ArrayList<AppConfig> publisherParameters;
	private ArrayList<AppConfig> applicationConfigParameters;
	private ArrayList<AppConfig> applicationInstanceParameters;
	private String lastUpdateDate;
	
	/**
	 * The first getInstance call fills this field, and it is reused for every later call.
	 */
	private static ApplicationConfiguration mThisConfiguration = null;  
	
	/**
	 * Lists start empty. The placeholder sections are replaced at once from saved data, using
	 * MellabexLib.app as the context.
	 */
	private ApplicationConfiguration (){
		functionality = new FunctionalityConfiguration();
		color = new ColorConfiguration();
		publisher = new PublisherConfiguration();
		publisherParameters = new ArrayList<AppConfig>();
		applicationConfigParameters = new ArrayList<AppConfig>();
		applicationInstanceParameters = new ArrayList<AppConfig>();
		// MellabexLib.app must already be set before the first getInstance call, since it is the
		// context for this first load.
		loadSavedDataFrom(MellabexLib.app);
	}
	
	public static ApplicationConfiguration getInstance(){
		if (mThisConfiguration == null){
			mThisConfiguration = new ApplicationConfiguration();
		}
		return mThisConfiguration;
	}
	
	public FunctionalityConfiguration getFunctionality() {
		return functionality;
	}
	public void setFunctionality(FunctionalityConfiguration functionality) {
		this.functionality = functionality;
	}
	public ColorConfiguration getColor() {
		return color;
	}
	public void setColor(ColorConfiguration color) {
		this.color = color;
	}
	public PublisherConfiguration getPublisher() {
		return publisher;
	}
	public void setPublisher(PublisherConfiguration publisher) {
		this.publisher = publisher;
	}
	/**
	 * The returned list is the stored one, so changes a caller makes to it show up in this holder.
	 */
	public ArrayList<AppConfig> getApplicationConfigParameter() {
		return applicationConfigParameters;
	}
	public void setApplicationConfigParameter(
			ArrayList<AppConfig> applicationConfigParameter) {
		this.applicationConfigParameters = applicationConfigParameter;
	}
	public ArrayList<AppConfig> getApplicationInstanceParameters() {
		return applicationInstanceParameters;
	}
	public void setApplicationInstanceParameters(
			ArrayList<AppConfig> applicationInstanceParameters) {
		this.applicationInstanceParameters = applicationInstanceParameters;
	}
	public ArrayList<AppConfig> getPublisherParameters() {
		return publisherParameters;
	}
	public void setPublisherParameters(ArrayList<AppConfig> publisherParameters) {
		this.publisherParameters = publisherParameters;
	}
	public String getLastUpdatedDate() {
		return lastUpdateDate;
	}
	public void setLastUpdatedDate(String lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	/**
	 * Replaces the three sections with new objects rather than updating them, so references taken
	 * earlier keep the old values.
	 */
	public void loadSavedDataFrom(Context context) {
		setFunctionality(new FunctionalityConfiguration(context));
		setColor(new ColorConfiguration(context));
		setPublisher(new PublisherConfiguration(context));
	}
	
	
	
}
