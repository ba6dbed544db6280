/*
 * Formats money amounts as text with a currency symbol placed before or after the number. The side
 * is chosen by formatting a sample amount with the app locale's currency format and checking
 * whether the result starts with a digit. Amounts are rendered to two decimals by a shared
 * formatter, and the credit-row variant wraps the whole and fractional parts in tag strings from
 * resources and takes the currency from Customer.
 */
package com.mellabex.library.utils;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.Customer;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Utility class for currencies
 */
public class CurrencyUtils {

	public static boolean shouldCurrencySymbolDisplayedOnLeftSide() {
		
		/**
		 * Finds whether the currency symbol should be displayed in left or right side w.r.t app locale.<br>
		 * 1. Get currency output <br>
		 * 2. Check first letter is digit or not<br>
		 * 3. Return result
		 */
		
		String currencyOut = NumberFormat.getCurrencyInstance(LocaleUtils.getAppLocale()).format(1234.41);
		// For example, en_GB gives "£1,234.41", which starts with a non-digit, so the symbol goes
		// left; de_DE gives "1.234,41 €", so it goes right.
		return !Character.isDigit(currencyOut.charAt(0));
	}
	
	
	/**
	 * Returns formatted price.
	 * @param forAmount
	 * @param withSymbol
	 * @return
	 */
	public static String getFormattedCurrencyWithSymbol(Double forAmount,String withSymbol) {
		
		// Only GBP is replaced by its sign; any other code is shown as given.
		if (withSymbol.equals("GBP")) {
			withSymbol = "£";
		}
		if(shouldCurrencySymbolDisplayedOnLeftSide())
			return withSymbol + " " + formatPrice(forAmount);
		else
			return formatPrice(forAmount)+" "+withSymbol;
	}
	
	
	/**
	 * Returns formatted price as range.<br>
	 * example: 10.30-20.30
	 * @param forMinAmount
	 * @param forMaxAmount
	 * @param withSymbol
	 * @return
	 */
	public static String getFormattedCurrencyWithSymbol(Double forMinAmount,Double forMaxAmount, String withSymbol) {

		String minPriceStr = formatPrice(forMinAmount);
		String maxPriceStr = formatPrice(forMaxAmount);
		
		if (withSymbol.equals("GBP")) {
			withSymbol = "£";
		}
		
		// When both ends format to the same text a single price is shown. On the left side there
		// is no space between symbol and amount here, unlike the single-amount overload.
		if (minPriceStr.equals(maxPriceStr)) {
			if(shouldCurrencySymbolDisplayedOnLeftSide()){
				return withSymbol + maxPriceStr;
			}else{
				return maxPriceStr + " " +withSymbol;
			}
		} else {
			if(shouldCurrencySymbolDisplayedOnLeftSide()){
				return withSymbol + minPriceStr +"-"+ maxPriceStr;
			}else{
				return minPriceStr +" - "+ maxPriceStr + " "+withSymbol;
			}
		}
	}
	
	
	private static String formatPrice(Double price){
		// The result always has two decimals and at least one integer digit: 3.5 becomes "3.50",
		// and 0.125 rounds half-even to "0.12".
		DecimalFormat twoPlaces = new DecimalFormat( "0.00" );
		return twoPlaces.format(price);
	}
	
	public static String getFormattedCurrencyWithSymbolForCabCreditRow (float balance){
		int balanceInt = (int) balance;
		
		// The balance is split into whole and fractional parts: 12.5 gives 12 and ".5". A fraction
		// that rounds to zero cents gives an empty string, so 12.0 shows just "12".
		float decimalPart = balance - balanceInt;
		DecimalFormat df = new DecimalFormat ("." + "##");
		String decimalStr = Math.round(decimalPart * 100) == 0 ? "" : df.format(decimalPart);
		String currency = Customer.getCustomerCurrency();
		String formattedString = "";
		
		
		if(shouldCurrencySymbolDisplayedOnLeftSide()){
			formattedString = MellabexLib.app.getResources().getString(R.string.big_start_tag)+ currency
			+balanceInt+MellabexLib.app.getResources().getString(R.string.big_eng_tag)+MellabexLib.app.getResources().getString(R.string.small_start_tag)
			+decimalStr+MellabexLib.app.getResources().getString(R.string.small_eng_tag);
		}else{
			
			formattedString = MellabexLib.app.getResources().getString(R.string.big_start_tag)+balanceInt
			+MellabexLib.app.getResources().getString(R.string.big_eng_tag)+MellabexLib.app.getResources().getString(R.string.small_start_tag)
			+decimalStr + currency +MellabexLib.app.getResources().getString(R.string.small_eng_tag);
			
		}
		return formattedString;
	}
	
}
