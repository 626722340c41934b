package com.oblenex.sapper;

public final class IntParser {

	//возвращает число из строки, а если строка пуста или не является числом, то defaultNumber
	public static int parseIntOrDefault(String number, int defaultNumber) {
		// Out-of-range text such as "3000000000" also returns defaultNumber.
		try {
			if(number == null || number.isEmpty())
				return defaultNumber;
			return Integer.parseInt(number);
		}
		catch(NumberFormatException e) { return defaultNumber; }
	}
	
}
