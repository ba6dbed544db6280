/*
 * Asks a web service which vehicle types serve a pickup location and builds a Coverage from the
 * answer for a response handler. The caller's execute stores the coordinates, notice time, fare
 * type and booking vehicle in fields, then starts a background task that reads those fields. The
 * task builds a query, parses the JSON reply into fare types, hailing settings, booking centre
 * details, service levels and enabled vehicle types, and picks exactly one selected vehicle when
 * any remain. On the main thread the result status and the coverage are passed to the handler, and
 * the pickup point is remembered so a request within 20 of it is skipped next time.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.data.C;
import com.mellabex.library.model.Coverage;
import com.mellabex.library.model.FareType;
import com.mellabex.library.model.ServiceLevelData;
import com.mellabex.library.model.VehicleTypeData;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each execute call replaces the coverage and handler and starts a fresh task that reads the
 * fields below, so a second call before the first task finishes changes what the earlier task
 * sees.
 */
public class CoverageNetworkCommand implements NetworkCommandInterface
{
	/**
	 * Status codes given to the handler with the coverage; only STATUS_COVERAGE_OK means at least
	 * one enabled vehicle type was kept.
	 */
	public static final int STATUS_COVERAGE_OK = 0;
	public static final int STATUS_NOT_COVERED = -1;
	public static final int STATUS_IO_EXCEPTION = -2;
	public static final int STATUS_OTHERWISE = -3;
	public static final int STATUS_IGNORE = -4;
	
	/**
	 * Recreated on every execute and filled by the background task; the same object is handed to
	 * the handler whatever the status.
	 */
	private Coverage mCurrentCoverage = null;
	private NetworkCommandResponseInterface mResponseHandler;
	private Context mContext = null;
	private double mFromLatitude = 0;
	private double mFromLongitude = 0;
	private double mToLatitude = 0;
	private double mToLongitude = 0;
	/**
	 * Minutes of notice; sent to the server only when above 5.
	 */
	private int mNoticeTime = 0;
	/**
	 * Replaced by the sixth argument on any call with arguments; sent as the fareTypeId query
	 * value.
	 */
	private String mFareType = "fixed_point_to_point";
	/**
	 * The vehicle from the current booking, if any; a returned vehicle matching its id and service
	 * level is preselected.
	 */
	private VehicleTypeData mBookingVehicle = null;
	/**
	 * A positive value means service level descriptions are already held elsewhere, so they are
	 * not added to the coverage again.
	 */
	private int mBookingServiceLevelDataSize = 0;
	
	/**
	 * Arguments must come in this order with these boxed types: from latitude and longitude
	 * (Double), to latitude and longitude (Double), notice (Integer), fare type (String), booking
	 * vehicle (VehicleTypeData), service level count (Integer); a wrong type throws
	 * ClassCastException and fewer than eight throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny)
	{
		mCurrentCoverage = new Coverage();
		mContext = inContext;
		mResponseHandler = withReturnResponseHandler;
		// With null or empty arguments no task starts and the handler is never called.
		if (andArgsIfAny != null && andArgsIfAny.length > 0)
		{
			mFromLatitude = ((Double)andArgsIfAny[0]).doubleValue();
			mFromLongitude = ((Double)andArgsIfAny[1]).doubleValue();
			mToLatitude = ((Double)andArgsIfAny[2]).doubleValue();
			mToLongitude = ((Double)andArgsIfAny[3]).doubleValue();
			mNoticeTime = ((Integer)andArgsIfAny[4]).intValue();
			mFareType = (String)andArgsIfAny[5];
			mBookingVehicle = (VehicleTypeData)andArgsIfAny[6];
			mBookingServiceLevelDataSize = ((Integer)andArgsIfAny[7]).intValue();
			
			// A pickup with either coordinate equal to zero by CommonUtils.isNotEqual is treated
			// as unset, so no request is made and the handler is not called.
			if (CommonUtils.isNotEqual(0,mFromLatitude) && CommonUtils.isNotEqual(0,mFromLongitude))
			{
				AsyncTaskExecutor.execute(new GetAvailableVehicleTypeTask());
			}
		}
	}
	
	private class GetAvailableVehicleTypeTask extends AsyncTask<Void,Integer,Integer>
	{
		/**
		 * Kept so onCancelled can abort the request while it is in flight.
		 */
		private HttpGet connection;
		
		@Override
		protected Integer doInBackground(Void... point)
		{
			LatLng place = new LatLng(mFromLatitude, mFromLongitude);
			LatLng lastRequestedPlace = CommonUtils.getLastCoverageRequestLocation();
			// If the new pickup is within 20 of the last saved request location, the server is not
			// asked and the handler gets STATUS_IGNORE with an empty coverage; onPostExecute then
			// leaves the saved location unchanged.
			if(CommonUtils.getDistanceBetweenMeters(place, lastRequestedPlace) <= 20)
			{
				return STATUS_IGNORE;
			}
			else
			{
				// Each entry is an {id, serviceLevelId} pair of an enabled vehicle seen in this
				// reply, used after parsing to drop vehicles the server did not return.
				List<int[]> vehicleTypesIds = new ArrayList<int[]>();
				
				boolean servicesKnown = false;
				if (mBookingServiceLevelDataSize > 0)
				{
					servicesKnown = true;
				}
				
				try
				{
					String url = "http://api.example/resources/coverage/forLocation/" +
							"?lat=" + mFromLatitude + "&lng=" + mFromLongitude;
					// Example: a notice of 5 sends no notice parameter, 6 sends notice=6.
					if (mNoticeTime > 5)
					{
						url = url + "&notice=" + mNoticeTime;
					}
					// The destination is added only when both its coordinates are nonzero.
					if (mToLatitude != 0 && mToLongitude != 0)
					{
						url = url + "&toLat=" + mToLatitude + "&toLng=" + mToLongitude;
					}
					url = url + "&fareTypeId="+mFareType;
					
					connection = HTTPUtils.setupHTTPGetRequest(url,
							C.HTTP_HEADER_CONTENT_TYPE_JSON);
					MyHttpResponse response = HTTPUtils.doHTTPGetConnection(connection);
					Logger.LOG_H("DEBUG", "vehicles: "+response.getContent());
					// A 200 reply with null or empty content is treated like a failed status.
					if(response.getStatusCode() != HttpStatus.SC_OK || 
							response.getContent() == null || response.getContent().equals("")) 
					{
						mCurrentCoverage.getVehicleTypes().clear();
						Logger.LOG("UbiC/B.Map", "No vehicles retrieved from server, status: " + 
								response.getStatusCode() + ", content: " + response.getContent());
	
						// 204 No Content means the location has no coverage; any other failure
						// gives STATUS_OTHERWISE.
						if(response.getStatusCode() == HttpStatus.SC_NO_CONTENT)
						{
							
							return STATUS_NOT_COVERED;
						}
						else
						{
							return STATUS_OTHERWISE;
						}
					}
					else
					{
						// If the body is not a JSON object this throws into the outer
						// JSONException handler, giving STATUS_OTHERWISE with a severe report.
						JSONObject vehicles = new JSONObject(response.getContent());
						
						//extract fare type json array
						String fareTypeJsonStr = null;
						JSONArray fareTypeJSONArray = null;
						JSONObject fareTypeIdJson = null;
						// Each optional section below has its own try, so a malformed field only
						// resets that field and parsing of the rest continues.
						try
						{
							if (vehicles.has("fareType"))
							{
								fareTypeJsonStr = vehicles.getString("fareType");
								// The field is read as text and parsed again, so it works whether
								// the server sends an array or a string holding one.
								fareTypeJSONArray = new JSONArray(fareTypeJsonStr);
								if (fareTypeJSONArray.length() > 0)
								{
									for (int i = 0; i < fareTypeJSONArray.length(); i++)
									{
										fareTypeIdJson = new JSONObject(fareTypeJSONArray.get(i).toString());
										if (fareTypeIdJson.has("id"))
										{
											//add fare type to current coverage
											mCurrentCoverage.getFareTypes().add(new FareType(fareTypeIdJson.getString("id")));
										}
									}
								}
							}
						} catch (JSONException jsone) {
							//assign fixed_point_to_point by default
							mCurrentCoverage.getHailingData().setFareType("fixed_point_to_point");
						}
						
						//extract canPlaceBookingsWithoutCoverage
						try
						{
							// A missing key leaves the coverage's own default; a value that is not
							// a boolean falls back to true.
							if (vehicles.has("canPlaceBookingsWithoutCoverage"))
							{
								boolean canPlaceBookingsWithoutCoverage = vehicles.getBoolean("canPlaceBookingsWithoutCoverage");
								mCurrentCoverage.getHailingData().setCanPlaceBookingsWithoutCoverage(canPlaceBookingsWithoutCoverage);
							}
						} catch (JSONException jsone) {
							//assign true by default
							mCurrentCoverage.getHailingData().setCanPlaceBookingsWithoutCoverage(true);
						}
						
						//extract display booking centre flag
						boolean displayBookingCentreInfoIfNoCoverage = false;
						try
						{
							// A missing key leaves the coverage's own setting; a non-boolean value
							// sets false.
							if (vehicles.has("displayBookingCentre"))
							{
								displayBookingCentreInfoIfNoCoverage = vehicles.getBoolean("displayBookingCentre");
								mCurrentCoverage.getBookingCentre().setDisplayBookingCentreInfoIfNoCoverage(displayBookingCentreInfoIfNoCoverage);
							}
						} catch (JSONException jsone) {
							//assign value by default
							mCurrentCoverage.getBookingCentre().setDisplayBookingCentreInfoIfNoCoverage(displayBookingCentreInfoIfNoCoverage);
						}
						
						//extract booking centre info
						String bookingCentreStr = null;
						JSONObject bookingCentreJSON = null;
						try
						{
							// Name and phone number are both required: if either is missing,
							// nothing is set from this object and both become empty strings, since
							// the setters run only after both reads succeed.
							if (vehicles.has("bookingCentre"))
							{
								bookingCentreStr = vehicles.getString("bookingCentre");
								bookingCentreJSON = new JSONObject(bookingCentreStr);
								if (bookingCentreJSON != null)
								{
									String name = bookingCentreJSON.getString("name");
									String phoneNumber = bookingCentreJSON.getString("phoneNumber");
									mCurrentCoverage.getBookingCentre().setName(name);
									mCurrentCoverage.getBookingCentre().setPhoneNumber(phoneNumber);
								}
							}
						} catch (JSONException jsone) {
							//assign empty string by default
							mCurrentCoverage.getBookingCentre().setName("");
							mCurrentCoverage.getBookingCentre().setPhoneNumber("");
						}
						
						//extract default minutes for ETA
						try
						{
							// A non-integer value falls back to 20 minutes; a missing key leaves
							// the coverage's default.
							if (vehicles.has("defaultMinutesForEta"))
							{
								int defaultMinutesForEta = vehicles.getInt("defaultMinutesForEta");
								mCurrentCoverage.getHailingData().setDefaultMinutesForEta(defaultMinutesForEta);
							}
						} catch (JSONException jsone) {
							//assign default minutes for ETA
							mCurrentCoverage.getHailingData().setDefaultMinutesForEta(20);
						}
						
						//extract require destination
						try
						{
							// A non-boolean value falls back to false.
							if (vehicles.has("requireDestination"))
							{
								boolean requireDestination = vehicles.getBoolean("requireDestination");
								mCurrentCoverage.getHailingData().setRequireDestination(requireDestination);
							}
						} catch (JSONException jsone) {
							//assign false as default
							mCurrentCoverage.getHailingData().setRequireDestination(false);
						}
						
						//extract vehicle categories
						String serviceLevelsStr;
						{
							Logger.LOG("DEBUG", "Fair Type = " + mCurrentCoverage.getHailingData().getFareType());
							Logger.LOG("DEBUG", "CAN PLACE BOOKING = " + mCurrentCoverage.getHailingData().isCanPlaceBookingsWithoutCoverage());
							Logger.LOG("DEBUG", "ETA MINS DEFAULT = " + mCurrentCoverage.getHailingData().getDefaultMinutesForEta());
							Logger.LOG("DEBUG", "REQUIRE DEST = " + mCurrentCoverage.getHailingData().isRequireDestination());
							// This section has no local try, so a malformed service level list or
							// service level entry aborts the whole parse through the outer
							// JSONException handler, clearing all vehicle types.
							if (vehicles.has("serviceLevel"))
							{
								serviceLevelsStr = vehicles.getString("serviceLevel");
								JSONArray serviceLevels = new JSONArray(serviceLevelsStr);
								for(int i = 0;i < serviceLevels.length();i++) 
								{
									JSONObject jsonServiceLevel = serviceLevels.getJSONObject(i);
									
									// A service level without an id is treated as id 1.
									int serviceId = 1;
									String description = "";
									String serviceName = "";
									
									if (jsonServiceLevel.has("id"))
									{
										serviceId = jsonServiceLevel.getInt("id");
									}
									
									serviceName = ServiceLevelData.getServiceLevelNameFromId(serviceId, mContext);
									
									if (jsonServiceLevel.has("description"))
									{
										description = jsonServiceLevel.getString("description");
									}
									
									// Descriptions are added only when the caller reported no
									// known service levels.
									if (!servicesKnown)
									{
										mCurrentCoverage.getServiceLevelsInfo().add(new ServiceLevelData(serviceName, description));
									}
									
									if (jsonServiceLevel.has("vehicleCategories"))
									{
										JSONObject vehicleCategories =
												new JSONObject(jsonServiceLevel.getString("vehicleCategories"));
										
										if (vehicleCategories.has("vehicleCategory"))
										{
											// vehicleCategory may be an array of vehicles or a
											// single vehicle object; the array form is tried first
											// and a JSONException switches to the single form
											// below.
											String vehicleCategory = vehicleCategories.getString("vehicleCategory");
											
											/**
											 * Check if list of vehicles is returned
											 */
											try
											{
												// A JSONException while reading an array entry also
												// lands in the single-vehicle catch, where parsing
												// the array text as an object throws again and
												// reaches the outer handler.
												JSONArray vehicleCategoriesJSONArray = new JSONArray(vehicleCategory);
												for(int j = 0;j < vehicleCategoriesJSONArray.length();j++) 
												{
													JSONObject vehicleType =
															vehicleCategoriesJSONArray.getJSONObject(j);
													int id = 0;
													String name = "";
													int notice = 0;
													int capacityPassengers = 0;
													int capacityLargeLuggage = 0;
													int capacitySmallLuggage = 0;
													boolean enabled = false;
													boolean isDefaultCategoryForCountry = false;
													
													if (vehicleType.has("capacityLargeLuggage"))
													{
														capacityLargeLuggage = vehicleType.getInt("capacityLargeLuggage");
													}
													
													if (vehicleType.has("capacitySmallLuggage"))
													{
														capacitySmallLuggage = vehicleType.getInt("capacitySmallLuggage");
													}
													
													if (vehicleType.has("capacityPassengers"))
													{
														capacityPassengers = vehicleType.getInt("capacityPassengers");
													}
													
													if (vehicleType.has("id"))
													{
														id = vehicleType.getInt("id");
													}
													
													if (vehicleType.has("requiredNoticeTime"))
													{
														notice = vehicleType.getInt("requiredNoticeTime");
													}
													
													if (vehicleType.has("name"))
													{
														name = vehicleType.getString("name");
													}
													
													if (vehicleType.has("enabled"))
													{
														enabled = vehicleType.getBoolean("enabled");
													}
													
													if (vehicleType.has("defaultCategoryForCountry"))
													{
														isDefaultCategoryForCountry = vehicleType.getBoolean("defaultCategoryForCountry");
													}
													
													// Disabled vehicles are not recorded in
													// vehicleTypesIds, so a vehicle already in the list
													// with the same id and service level is dropped by
													// the pruning pass below.
													if (enabled)
													{
														VehicleTypeData vehicle = new VehicleTypeData(id,
																name,notice, capacityPassengers,capacityLargeLuggage,
																capacitySmallLuggage,isDefaultCategoryForCountry, serviceId, serviceName);

														vehicleTypesIds.add(new int[]{id,serviceId});
														boolean exists = false;
														int existsPos = -1;
														boolean selectedFound = false;
														// Looks for an entry with the same id and service
														// level, and notes whether any entry is already
														// selected.
														for (int k=0; k<mCurrentCoverage.getVehicleTypes().size(); k++)
														{
															if (mCurrentCoverage.getVehicleTypes().get(k).getId() == id &&
																	mCurrentCoverage.getVehicleTypes().get(k).getServiceLevelId() == serviceId)
															{
																exists = true;
																existsPos = k;
															}
															
															if (mCurrentCoverage.getVehicleTypes().get(k).isSelected())
															{
																selectedFound = true;
															}
														}
														
														if (mBookingVehicle != null)
														{
															// The booking vehicle wins when its name is
															// non-empty and its id and service level both match;
															// selecting it here can leave two selected entries,
															// resolved after parsing.
															if (mBookingVehicle.getName() != null && !mBookingVehicle.getName().equals("") && vehicle.getId() == mBookingVehicle.getId() && vehicle.getServiceLevelId() == mBookingVehicle.getServiceLevelId())
															{
																vehicle.setSelected(true);
																selectedFound = true;
															}
														}
														
														if (!exists)
														{
															// A default vehicle is preselected only if nothing
															// is selected yet, so the first default in reply
															// order gets it.
															if (!selectedFound && vehicle.isDefault())
															{
																vehicle.setSelected(true);
															}
															mCurrentCoverage.getVehicleTypes().add(vehicle);
														}
														else
														{
															// For a repeated id and service level pair, only the
															// notice time is updated; the first entry's other
															// values and selection stay.
															mCurrentCoverage.getVehicleTypes().get(existsPos).setNotice(vehicle.getNotice());
														}
													}
												}
											}
											
											/**
											 * Single vehicle
											 */
											catch (JSONException jsone)
											{
												// Same field reading, defaults and merge rules as
												// one entry of the array form.
												JSONObject vehicleType =
														new JSONObject(vehicleCategory);
												
												int id = 0;
												String name = "";
												int notice = 0;
												int capacityPassengers = 0;
												int capacityLargeLuggage = 0;
												int capacitySmallLuggage = 0;
												boolean enabled = false;
												boolean isDefaultCategoryForCountry = false;
												
												if (vehicleType.has("capacityLargeLuggage"))
												{
													capacityLargeLuggage = vehicleType.getInt("capacityLargeLuggage");
												}
												
												if (vehicleType.has("capacitySmallLuggage"))
												{
													capacitySmallLuggage = vehicleType.getInt("capacitySmallLuggage");
												}
												
												if (vehicleType.has("capacityPassengers"))
												{
													capacityPassengers = vehicleType.getInt("capacityPassengers");
												}
												
												if (vehicleType.has("id"))
												{
													id = vehicleType.getInt("id");
												}
												
												if (vehicleType.has("requiredNoticeTime"))
												{
													notice = vehicleType.getInt("requiredNoticeTime");
												}
												
												if (vehicleType.has("name"))
												{
													name = vehicleType.getString("name");
												}
												
												if (vehicleType.has("enabled"))
												{
													enabled = vehicleType.getBoolean("enabled");
												}
												
												if (vehicleType.has("defaultCategoryForCountry"))
												{
													isDefaultCategoryForCountry = vehicleType.getBoolean("defaultCategoryForCountry");
												}
												
												// Disabled single vehicles are skipped exactly as in
												// the array form.
												if (enabled)
												{
													VehicleTypeData vehicle = new VehicleTypeData(id,
															name,notice, capacityPassengers,capacityLargeLuggage,
															capacitySmallLuggage,isDefaultCategoryForCountry, serviceId, serviceName);
	
													vehicleTypesIds.add(new int[]{id,serviceId});
													boolean exists = false;
													int existsPos = -1;
													boolean selectedFound = false;
													for (int k=0; k<mCurrentCoverage.getVehicleTypes().size(); k++)
													{
														if (mCurrentCoverage.getVehicleTypes().get(k).getId() == id &&
																mCurrentCoverage.getVehicleTypes().get(k).getServiceLevelId() == serviceId)
														{
															exists = true;
															existsPos = k;
														}
														
														if (mCurrentCoverage.getVehicleTypes().get(k).isSelected())
														{
															selectedFound = true;
														}
													}
													
													if (mBookingVehicle != null)
													{
														if (mBookingVehicle.getName() != null && !mBookingVehicle.getName().equals("") && vehicle.getId() == mBookingVehicle.getId() && vehicle.getServiceLevelId() == mBookingVehicle.getServiceLevelId())
														{
															vehicle.setSelected(true);
															selectedFound = true;
														}
													}
													
													if (!exists)
													{
														if (!selectedFound && vehicle.isDefault())
														{
															vehicle.setSelected(true);
														}
														mCurrentCoverage.getVehicleTypes().add(vehicle);
													}
													else
													{
														mCurrentCoverage.getVehicleTypes().get(existsPos).setNotice(vehicle.getNotice());
													}
												}
											}
										}
									}
								}
							}
							
							//remove any vehicle type that was not returned by the server
							for(int i = 0;i < mCurrentCoverage.getVehicleTypes().size();i++) 
							{
								boolean vehicleDataIsReturned = false;
								for (int j = 0; j < vehicleTypesIds.size(); j++)
								{
									if (mCurrentCoverage.getVehicleTypes().get(i).getId() == vehicleTypesIds.get(j)[0] &&
											mCurrentCoverage.getVehicleTypes().get(i).getServiceLevelId() == vehicleTypesIds.get(j)[1])
									{
										vehicleDataIsReturned = true;
										break;
									}
								}
								
								if (!vehicleDataIsReturned)
								{
									mCurrentCoverage.getVehicleTypes().remove(i);
									i = i-1;
								}
							}
							
							// Leaves only the first selected entry selected: with selections at
							// positions 1 and 3, position 3 is cleared.
							boolean selectedFound = false;
							
							//set selected true to the first selected vehicle type and false to the others
							for(int i = 0;i < mCurrentCoverage.getVehicleTypes().size();i++) 
							{
								if (mCurrentCoverage.getVehicleTypes().get(i).isSelected())
								{
									if (selectedFound)
									{
										mCurrentCoverage.getVehicleTypes().get(i).setSelected(false);
									}
									selectedFound = true;
								}
							}

							//set first default as selected
							if (!selectedFound)
							{
								for(int i = 0;i < mCurrentCoverage.getVehicleTypes().size();i++) 
								{
									if (mCurrentCoverage.getVehicleTypes().get(i).isDefault())
									{
										if (!selectedFound)
										{
											mCurrentCoverage.getVehicleTypes().get(i).setSelected(true);
										}
										selectedFound = true;
										break;
									}
								}
								
								//set first as selected
								if (!selectedFound && mCurrentCoverage.getVehicleTypes().size() > 0)
								{
									mCurrentCoverage.getVehicleTypes().get(0).setSelected(true);
								}
							}
							
							// An empty list, for example when every returned vehicle is disabled,
							// counts as not covered even though the reply was 200.
							if (mCurrentCoverage.getVehicleTypes().size() == 0)
							{
								return STATUS_NOT_COVERED;
							}
							else
							{
								return STATUS_COVERAGE_OK;
							}
						}	
					}
				}
				catch(IOException e)
				{
					Logger.LOG("UbiC/B.Map","GetAvailableVehicleTypeTask/doInBackground: "+e.toString());
					Logger.LOG_E("DEBUG", e);
					return STATUS_IO_EXCEPTION;
				}
				catch(JSONException jsone)
				{
					Logger.LOG("UbiC/B.Map","GetAvailableVehicleTypeTask/doInBackground: "+jsone.toString());
					new SystemReport(mContext, jsone, "Booking.Map", SystemReport.SEVERE);
					mCurrentCoverage.getVehicleTypes().clear();
					return STATUS_OTHERWISE;
				}
				catch(Exception e)
				{
					Logger.LOG("UbiC/B.Map","GetAvailableVehicleTypeTask/doInBackground: "+e.toString());
					new SystemReport(mContext, e, "Booking.Map", SystemReport.WARNING);
					mCurrentCoverage.getVehicleTypes().clear();
					return STATUS_OTHERWISE;
				}	
			}
		}
		
		/**
		 * Aborting the stored request makes the blocked HTTP call fail, so doInBackground returns
		 * by its exception handlers.
		 */
		@Override
		protected void onCancelled()
		{
			if(connection != null)
				connection.abort();
		}
		
		/**
		 * Runs on the main thread; the location is saved for every status except STATUS_IGNORE,
		 * including failures, so a retry within 20 of a failed request is ignored.
		 */
		@Override
		protected void onPostExecute(Integer status)
		{
			if (status.intValue() != STATUS_IGNORE)
			{
				LatLng place = new LatLng(mFromLatitude, mFromLongitude);
				CommonUtils.saveLastCoverageRequestLocation(place);
			}
			// The handler is called for every status, including STATUS_IGNORE, with the coverage
			// built by this task.
			mResponseHandler.onNetworkCommandCompletedExecution(status, mCurrentCoverage);
		}
	}
}
