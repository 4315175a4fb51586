/*
 * Builds SpellCheckUtil on a SpellChecker over the OpenOffice dictionary zip. It checks that
 * filterWords and spellCheck together report the two misspelt words of a short HTML text, in text
 * order, each as a list whose first element is the word.
 */
package com.adventnet.weboffice.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import org.dts.spell.SpellChecker;
import org.dts.spell.dictionary.openoffice.OpenOfficeSpellDictionary;
import org.junit.Test;

/** SpellCheckUtil against the shipped dictionary (dict/en_US.zip). */
public class SpellCheckUtilTest
{
	@Test
	public void aUtilMadeWithACheckerReportsTheMisspeltWords() throws Exception
	{
		// The path is relative to the parent of the working directory: ../dict/en_US.zip on Unix.
		String dictFile = ".." + File.separator + "dict" + File.separator + "en_US.zip";
		SpellCheckUtil sp = new SpellCheckUtil(new SpellChecker(new OpenOfficeSpellDictionary(new ZipFile(dictFile), false)));
		ArrayList badWords = sp.spellCheck(sp.filterWords("<p>The printr is brokn</p>"));
		assertEquals(2, badWords.size());
		assertEquals("printr", ((ArrayList) badWords.get(0)).get(0));
		assertEquals("brokn", ((ArrayList) badWords.get(1)).get(0));
	}
}
