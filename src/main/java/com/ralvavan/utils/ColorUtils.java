/*
 * Static helpers for colors as packed ARGB ints: random colors, a name lookup for the platform's
 * basic color constants, a brightness estimate and a darkening step, with one Random shared by
 * both random pickers.
 */
package com.ralvavan.utils;

import android.graphics.Color;

import java.util.Random;

public class ColorUtils
{
	private static Random RANDOM = new Random();

	public static int getRandomColor()
	{
		// Each channel comes from nextInt(255), so it ranges from 0 to 254, and Color.rgb makes
		// the result fully opaque.
		return Color.rgb(RANDOM.nextInt(255), RANDOM.nextInt(255), RANDOM.nextInt(255));
	}

	public static int getRandomBasicColor()
	{
		int res = Color.WHITE;

		// Draws an index from 0 to 7, and each value tested below maps to one basic color
		// constant.
		int test = RANDOM.nextInt(8);


		if (test == 0)
			res = Color.BLUE;
		else if (test == 1)
			res = Color.CYAN;
		else if (test == 2)
			res = Color.DKGRAY;
		else if (test == 3)
			res = Color.GRAY;
		else if (test == 4)
			res = Color.GREEN;
		else if (test == 5)
			res = Color.LTGRAY;
		else if (test == 6)
			res = Color.MAGENTA;
		else if (test == 7)
			res = Color.RED;
		else if (test == 8)
			res = Color.YELLOW;

		return res;

	}

	public static String getBasicColorName(int colorCode)
	{
		String res = "";

		// Matches by exact int equality, so a color that differs from a constant only in alpha
		// gets no name, and any unmatched code returns the empty string.
		if (colorCode == Color.BLACK)
			res = "BLACK";
		else if (colorCode == Color.BLUE)
			res = "BLUE";
		else if (colorCode == Color.CYAN)
			res = "CYAN";
		else if (colorCode == Color.DKGRAY)
			res = "DKGRAY";
		else if (colorCode == Color.GRAY)
			res = "GRAY";
		else if (colorCode == Color.GREEN)
			res = "GREEN";
		else if (colorCode == Color.LTGRAY)
			res = "LTGRAY";
		else if (colorCode == Color.MAGENTA)
			res = "MAGENTA";
		else if (colorCode == Color.RED)
			res = "RED";
		else if (colorCode == Color.TRANSPARENT)
			res = "TRANSPARENT";
		else if (colorCode == Color.WHITE)
			res = "WHITE";
		else if (colorCode == Color.YELLOW)
			res = "YELLOW";

		return res;
	}

	/**
	 * Return the perceived brightness of a colorCode, computed from weighted squared RGB components.
	 * 
	 * @param colorCode
	 * @return The perceived brightness
	 */
	public static double getPerceivedBrighness(int colorCode)
	{
		// The weights sum to 1.0, so white gives sqrt(65025) = 255, while pure red gives
		// round(0.241 * 65025) = 15671, whose root is about 125.2; alpha is ignored.
		return Math.sqrt(Math.round((0.241 * Color.red(colorCode) * Color.red(colorCode) + 0.691 * Color.green(colorCode) * Color.green(colorCode) + .068 * Color.blue(colorCode) * Color.blue(colorCode))));
	}

	/**
	 * Return a darker colorCode, in respect to a source colorCode and a percentage value
	 * 
	 * @param colorCode
	 * @param percentage
	 *            The percentage value, (0-100)
	 * @return The darker colorCode
	 */
	public static int darkenColor(int colorCode, int percentage)
	{
		// For percentage 25 the factor is 0.75, so a red channel of 200 becomes 150; alpha is
		// dropped because Color.rgb returns an opaque color.
		float darkFactor = (100.0F - percentage) / 100.0F;

		int blue = Math.round(Color.blue(colorCode) * darkFactor);
		int green = Math.round(Color.green(colorCode) * darkFactor);
		int red = Math.round(Color.red(colorCode) * darkFactor);

		return Color.rgb(red, green, blue);
	}
}
