package com.zalrivia.caisse;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Static helpers that read text files in a detected encoding, write them out as HTML, and remap
 * string bytes through fixed lookup tables.
 */
public class StringUtils 
{
	private StringUtils() 
	{
		// classe utilitaire, pas d'instanciation
	}
	
	/**
	 * Reads nomFicIn, escapes it for HTML and writes nbPages copies into one pre block. A read
	 * failure is only logged, and the output is still written with the empty or partial text. With
	 * nbPages of 0 or less, only the header and footer are written.
	 */
	public static void convertFileToHTML(String nomFicIn, String nomFicOut, int nbPages) 
	{
		// Récupérer le fichier non encodé
		String monNouveauTexte= "";
		String monEncodage = "";

		try 
		{
			// Détection de l'encodage
			monEncodage = getFileEncoding(nomFicIn);
			
			// On ouvre le fichier avec l'encodage détecté
			BufferedReader entree = new BufferedReader(new InputStreamReader(new FileInputStream(nomFicIn), monEncodage) );
			
			// On lit les lignes une par une
			while (true) 
			{
				String maLigne;
				maLigne = entree.readLine();
				
				if (maLigne == null)
					break;

				// readLine drops the line terminator, so every line, including the last, gets "\n"
				// appended; CRLF input comes out with LF only.
				monNouveauTexte += maLigne +"\n";
			}
			
			// On ferme le txt
			entree.close();
		} 
		catch (IOException e) 
		{
			Log.d("AndroCash","PB IOException pour " + nomFicIn);
		}
		
		// Transformer le texte en un format web
		String monNouveauTexteHTML = StringEscapeUtils.escapeHtml(monNouveauTexte);

		// Mettre le document en forme web standard
		String htmlHeader = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">";
		htmlHeader += "<html><head>";
		// Declares the charset detected for the input file.
		htmlHeader += "<meta http-equiv=\"content-type\" content=\"text/html;charset=" + monEncodage + "\">";
		// Each hr between copies forces a page break when the page is printed.
		htmlHeader += "<style type=\"text/css\">hr { page-break-after: always }</style>";
		htmlHeader += "</head><body><pre>\n";
		
		String htmlFooter = "</pre></body></html>\n";

		// Et enfin on écrit le fichier destination
		try
		{	
			OutputStream os = new FileOutputStream(nomFicOut);
			os.write(htmlHeader.getBytes());
			
			for (int i=0; i < nbPages; i++)
			{
				os.write(monNouveauTexteHTML.getBytes());
				
				// The separator goes only between copies, so 3 pages give 2 hr tags.
				if (i < (nbPages-1))
					os.write("<hr />".getBytes());
			}
	
			os.write(htmlFooter.getBytes());
			os.flush();
			os.close();
		}
		catch (FileNotFoundException e) 
		{
			Log.d("AndroCash","PB FileNotFoundException pour " + nomFicOut);
		}
		catch (IOException e) 
		{
			Log.d("AndroCash","PB IOException pour " + nomFicOut);
		}
	}
	
	/**
	 * Counts every byte value in the file, then compares two sums of selected counts. A tie,
	 * including an empty file, returns UTF-8. Open and read errors are passed on to the caller.
	 */
	public static String getFileEncoding(String nomFicIn) throws FileNotFoundException, IOException
	{
		String nouvelEncodage;
		
		// Compteurs de fréquence
		int[] freq = new int[256];
		
		// Lecture du fichier pour identification de l'encodage
		InputStream is = new FileInputStream(nomFicIn);
		int c;
		
		// read returns 0..255, or -1 at end of file, so c always falls inside the 256 counters.
		while ((c = is.read()) >= 0) 
		{
			freq[c]++;
		}
	
		is.close();
		
		// Hypothèse sur encodage ISO-8859-1 (lettres accentuées sur un seul octet)
		int freqIso = freq[197] + freq[198] + freq[200] + freq[201] + freq[203] + freq[216] + freq[229] + freq[230] + freq[232] + freq[233] + freq[235] + freq[248];
		
		// Et hypothèse sur encodage UTF-8 (octets des séquences multi-octets)
		int freqUtf8 = freq[133] + freq[134] + freq[136] + freq[137] + freq[139] + freq[152] + freq[165] + freq[166] + freq[168] + freq[169] + freq[171] + freq[184] + freq[195];
	
		// Et on compare nos hypothèses d'encodage...
		if (freqIso > freqUtf8)
		{
			nouvelEncodage = "ISO-8859-1";
		}
		else
		{
			nouvelEncodage = "UTF-8";
		}
	
		return nouvelEncodage;
	}
	
	/**
	 * Fonction lecture complète d'un fichier en String 
	 * */
	public static String readFileToString(String nomFicIn) 
	{
		// Récupérer le fichier non encodé
		String stringToReturn= "";
		String monEncodage = "";
		
		try 
		{
			// Détection de l'encodage
			monEncodage = getFileEncoding(nomFicIn);
			
			// On ouvre le fichier avec l'encodage détecté
			BufferedReader entree = new BufferedReader(new InputStreamReader(new FileInputStream(nomFicIn), monEncodage) );
			
			// On lit les lignes une par une
			while (true) 
			{
				String maLigne;
				maLigne = entree.readLine();
				
				if (maLigne == null)
					break;
				else
					stringToReturn += maLigne +"\n";
			}
			
			// On ferme le txt
			entree.close();
		} 
		catch (IOException e) 
		{
			Log.d("AndroCash","PB IOException pour " + nomFicIn);
		}
		
		// Never null; after an IOException this holds only what was read before the failure,
		// possibly nothing.
		return stringToReturn;
	}
	
	// Tableau de conversion ISO-8859-1 => IBM 437, indexé par (code ISO - 196)
	public static byte[] transCode8859to437(String bufferIn)
	{
		// Indexed by byte value minus 196, so the 60 entries cover 196..255. Entries left unset
		// stay 0 and are replaced below.
		int[] transCode8859to437 = new int[60];
		byte[] tabToConvert;
			
		transCode8859to437[ 0 ] = 142;
		transCode8859to437[ 1 ] = 143;
		transCode8859to437[ 2 ] = 146;
		transCode8859to437[ 3 ] = 128;
		transCode8859to437[ 5 ] = 144 ;
		transCode8859to437[ 13 ] = 165;
		transCode8859to437[ 18 ] = 153;
		transCode8859to437[ 24 ] = 154;
		transCode8859to437[ 27 ] = 225;
		transCode8859to437[ 28 ] = 133;
		transCode8859to437[ 29 ] = 160;
		transCode8859to437[ 30 ] = 131;
		transCode8859to437[ 32 ] = 132;
		transCode8859to437[ 33 ] = 134;
		transCode8859to437[ 34 ] = 145;
		transCode8859to437[ 35 ] = 135;
		transCode8859to437[ 36 ] = 138;
		transCode8859to437[ 37 ] = 130;
		transCode8859to437[ 38 ] = 136;
		transCode8859to437[ 39 ] = 137;
		transCode8859to437[ 40 ] = 141;
		transCode8859to437[ 41 ] = 161;
		transCode8859to437[ 42 ] = 140;
		transCode8859to437[ 43 ] = 139;
		transCode8859to437[ 45 ] = 164;
		transCode8859to437[ 46 ] = 149;
		transCode8859to437[ 47 ] = 162;
		transCode8859to437[ 48 ] = 147;
		transCode8859to437[ 50 ] = 148;
		transCode8859to437[ 53 ] = 151;
		transCode8859to437[ 54 ] = 163;
		transCode8859to437[ 55 ] = 150;
		transCode8859to437[ 56 ] = 129;
		transCode8859to437[ 59 ] = 152;
		
		try 
		{
		   // Each char becomes one byte here; chars outside ISO-8859-1 become the encoder's
		   // substitute byte.
		   tabToConvert = bufferIn.getBytes("ISO-8859-1");
		   
		   for (int i=0;i<tabToConvert.length;i++)
		   {
			   // Java bytes are signed, so values 128..255 arrive negative, and & 0xFF restores
			   // the 0..255 value. Bytes below 196 pass through unchanged.
			   if (tabToConvert[i] < 0)
			   {
				   int myCharValue = (int)(tabToConvert[i]&0xFF);
				   Log.d("AndroCash","!!!tabToConvert[" + i + "] négatif => myCharValue = " + myCharValue);
				   
				   if (myCharValue >= 196)
				   {
					   Log.d("AndroCash","tabToConvert[" + i + "] IN = " +tabToConvert[i]);
					   tabToConvert[i] = (byte) transCode8859to437[myCharValue-196];
					   // A 0 from the table means no mapping, so 63 is written instead.
					   if (tabToConvert[i] == 0)
					   {
						   tabToConvert[i] = (byte) 63;
					   }
					   Log.d("AndroCash","tabToConvert[" + i + "] OUT = " +tabToConvert[i]);
				   }
			   }
		   }
		}
		catch(UnsupportedEncodingException ex)
		{
		   Log.e("AndroCash", "UnsupportedEncodingException pour ISO-8859-1 !");
		   // Callers receive null when the charset is unavailable.
		   tabToConvert = null;
		}
		
		return tabToConvert;
	}
	
	// Tableau de conversion UTF-8 => IBM 437
	public static byte[] transCodeUtf8to437(String bufferIn)
	{
		// Same table as transCode8859to437, indexed by value minus 196.
		int[] transCodeUtf8to437 = new int[60];
		byte[] tabToConvert;
			
		transCodeUtf8to437[ 0 ] = 142;
		transCodeUtf8to437[ 1 ] = 143;	
		transCodeUtf8to437[ 2 ] = 146;
		transCodeUtf8to437[ 3 ] = 128;
		transCodeUtf8to437[ 5 ] = 144 ;
		transCodeUtf8to437[ 13 ] = 165;
		transCodeUtf8to437[ 18 ] = 153;
		transCodeUtf8to437[ 24 ] = 154;
		transCodeUtf8to437[ 27 ] = 225;
		transCodeUtf8to437[ 28 ] = 133;
		transCodeUtf8to437[ 29 ] = 160;
		transCodeUtf8to437[ 30 ] = 131;
		transCodeUtf8to437[ 32 ] = 132;
		transCodeUtf8to437[ 33 ] = 134;
		transCodeUtf8to437[ 34 ] = 145;
		transCodeUtf8to437[ 35 ] = 135;
		transCodeUtf8to437[ 36 ] = 138;
		transCodeUtf8to437[ 37 ] = 130;
		transCodeUtf8to437[ 38 ] = 136;
		transCodeUtf8to437[ 39 ] = 137;
		transCodeUtf8to437[ 40 ] = 141;
		transCodeUtf8to437[ 41 ] = 161;
		transCodeUtf8to437[ 42 ] = 140;
		transCodeUtf8to437[ 43 ] = 139;
		transCodeUtf8to437[ 45 ] = 164;
		transCodeUtf8to437[ 46 ] = 149;
		transCodeUtf8to437[ 47 ] = 162;
		transCodeUtf8to437[ 48 ] = 147;
		transCodeUtf8to437[ 50 ] = 148;
		transCodeUtf8to437[ 53 ] = 151;
		transCodeUtf8to437[ 54 ] = 163;
		transCodeUtf8to437[ 55 ] = 150;
		transCodeUtf8to437[ 56 ] = 129;
		transCodeUtf8to437[ 59 ] = 152;
		
		Log.d("AndroCash","Entrée dans transCodeUtf8to437");

		try 
		{
			// Puis on récupère le buffer dans un tableau de bytes. The text read from UTF-8 is
			// already decoded, so each accented char is taken as its one ISO-8859-1 byte, which is
			// what the table is indexed by; the UTF-8 bytes of it would never match the table.
			tabToConvert = bufferIn.getBytes("ISO-8859-1");
		   
		   for (int i=0;i<tabToConvert.length;i++)
		   {
			   // & 0xFF gives the unsigned value, as in transCode8859to437.
			   if ((tabToConvert[i]&0xFF) >= 196)
			   {
				   Log.d("AndroCash","tabToConvert[" + i + "] IN = " +tabToConvert[i]);
				   tabToConvert[i] = (byte) transCodeUtf8to437[(tabToConvert[i]&0xFF)-196];
				   if (tabToConvert[i] == 0)
				   {
					   tabToConvert[i] = (byte) 63;
				   }
				   Log.d("AndroCash","tabToConvert[" + i + "] OUT = " +tabToConvert[i]);
			   }
		   }
		}
		catch(UnsupportedEncodingException ex)
		{
		   Log.e("AndroCash", "UnsupportedEncodingException pour ISO-8859-1 !");
		   tabToConvert = null;
		}
		
		return tabToConvert;
	}
}
