package com.zalrivia.caisse;

import android.content.Context;

// C'est une structure de ligne de ticket, pour la commande
public class StructTicketLine 
{

	
	// Données de la ligne
	private String ref;
	private String typeLine;
	private String artDesc;
	/**
	 * pu is in hundredths, since every formatter divides it by 100. On TVA-type lines qty is also
	 * an amount in hundredths, not a count.
	 */
	private Integer qty;
	private Integer pu;
	private Integer codeTva;
	private String tvaDesc;
	private Boolean cancelled;
	private Integer numTicket;
	private Integer numUnique;
	
	/**
	 * Ligne de ticket
	*/
	public StructTicketLine(String ref, String typeLine, String articledesc, int qty, int pu, int codeTva, String tvaDesc, Boolean cancelled, int numTicket, int numUnique)
	{
		// No validation is done. typeLine must not be null, because toPrinter calls contentEquals
		// on it.
		this.ref = ref;
		this.typeLine = typeLine;
		artDesc = articledesc;
		this.qty = qty;
		this.pu = pu;
		this.codeTva = codeTva;
		this.tvaDesc = tvaDesc;
		this.cancelled = cancelled;

		this.numTicket = numTicket;
		this.numUnique = numUnique;
	}
	
	@Override
	public String toString ()
	{
		String lineToDisplay = "";
		
		// The quantity prefix appears only for qty above 1; for qty of 1 or less the amount shown
		// is pu alone.
		if (qty > 1)
			lineToDisplay = qty + "x ";

		lineToDisplay = lineToDisplay + artDesc + " ";

		int prixTotal = pu;
		if (qty > 1)
		{
			lineToDisplay = lineToDisplay + doFormatNum(pu) + " = ";
			prixTotal = pu * qty;
		}
		
		// Et la valeur à ajouter après conversion : 1234 s'affiche "12,34", 1205 "12,05"
		lineToDisplay = lineToDisplay + doFormatNum(prixTotal);
		
		lineToDisplay = lineToDisplay + " T"+codeTva;
		
		return lineToDisplay;
	}

    /**
     * Chooses a layout by exact, case-sensitive typeLine code. Any unrecognised code falls through
     * to the ordinary article line. The X and Z code families are laid out identically; only the
     * STARTX and STARTZ markers differ.
     */
    public String toPrinter (Context leContexte)
    {
		// Format pour les lignes : Justification à gauche et complétion avec espaces à droite pour le libellé
		String printStartTicketFormat = "%s %-10s %s\n";
		// The widths are minimums: the label is padded on the right to 20 chars, and the other
		// columns are right-aligned. Longer values are not cut and push the line wider.
		String printLineFormat = "%-20s %5s %8s => %11s\n";
		String lineToPrint;
		
		if (getTypeLine().contentEquals("TVA"))	// Ligne TVA
		{
			// qty is formatted as an amount here, because on this line it holds a value in
			// hundredths.
			lineToPrint = String.format(printLineFormat,getTvaDesc() ,getTVAcode(),doFormatNum(qty),doFormatNum(pu));
		}
		else
		{
			if (getTypeLine().contentEquals("TOTVA"))
			{
				lineToPrint = String.format(printLineFormat,leContexte.getString(R.string.totvatscreen),"","",doFormatNum(pu));
			}
			else
			{
				if (getTypeLine().contentEquals("TOT"))
				{
					// The leading "\n" leaves a blank line before totals, subtotals and the amount
					// received.
					lineToPrint = "\n" + String.format(printLineFormat,leContexte.getString(R.string.total),"",getQty().toString(),doFormatNum(pu));
				}
				else
				{
					if (getTypeLine().contentEquals("ST"))
					{
						lineToPrint = "\n" + String.format(printLineFormat,leContexte.getString(R.string.sub_total),"",getQty().toString(),doFormatNum(pu));
					}
					else
					{
						
						if (getTypeLine().contentEquals("GET"))		// Ligne somme reçue
						{
							lineToPrint = "\n" + String.format(printLineFormat,leContexte.getString(R.string.amount),"","",doFormatNum(pu));
						}
						else
						{
							if (getTypeLine().contentEquals("BACK"))		// Ligne monnaie rendue
							{
								lineToPrint = String.format(printLineFormat,leContexte.getString(R.string.change),"","",doFormatNum(pu));
							}
							else
							{									
								if (getTypeLine().contentEquals("STARTX"))
								{
									// The marker, ticket number and ref, followed by one extra
									// blank line.
									lineToPrint = String.format(printStartTicketFormat,"X",getNumTicket().toString(),getRef())+"\n";
								}
								else
								{									
									if (getTypeLine().contentEquals("ARX"))
									{
										lineToPrint = String.format(printLineFormat,getArtDesc(),"",getQty().toString(),doFormatNum(pu));
									}
									else
									{									
										if (getTypeLine().contentEquals("TVX"))
										{
											lineToPrint = String.format(printLineFormat,getTvaDesc(),getTVAcode(),doFormatNum(qty),doFormatNum(pu));
										}
										else
										{									
											if (getTypeLine().contentEquals("TOTVX"))
											{
												lineToPrint = String.format(printLineFormat,leContexte.getString(R.string.totvatscreen),"","",doFormatNum(pu));
											}
											else
											{											
												if (getTypeLine().contentEquals("COPX"))
												{
													lineToPrint = String.format(printLineFormat,leContexte.getString(R.string.tl_coupon),"",qty.toString(),doFormatNum(qty*pu));
												}
												else
												{
													if (getTypeLine().contentEquals("TOX"))
													{
														lineToPrint = "\n" + String.format(printLineFormat,leContexte.getString(R.string.total),"",getQty().toString(),doFormatNum(pu));
													}
													else
													{
														if (getTypeLine().contentEquals("STARTZ"))
														{
															lineToPrint = String.format(printStartTicketFormat,"Z",getNumTicket().toString(),getRef())+"\n";
														}
														else
														{									
															if (getTypeLine().contentEquals("ARZ"))
															{
																lineToPrint = String.format(printLineFormat,getArtDesc(),"",getQty().toString(),doFormatNum(pu));
															}
															else
															{									
																if (getTypeLine().contentEquals("TVZ"))
																{
																	lineToPrint = String.format(printLineFormat,getTvaDesc(),getTVAcode(),doFormatNum(qty),doFormatNum(pu));
																}
																else
																{									
																	if (getTypeLine().contentEquals("TOTVZ"))
																	{
																		lineToPrint = String.format(printLineFormat,leContexte.getString(R.string.totvatscreen),"","",doFormatNum(pu));
																	}
																	else
																	{											
																		if (getTypeLine().contentEquals("COPZ"))
																		{
																			lineToPrint = String.format(printLineFormat,leContexte.getString(R.string.tl_coupon),"",qty.toString(),doFormatNum(qty*pu));
																		}
																		else
																		{
																			if (getTypeLine().contentEquals("TOZ"))
																			{
																				lineToPrint = "\n" + String.format(printLineFormat,leContexte.getString(R.string.total),"",getQty().toString(),doFormatNum(pu));
																			}
																			else
																			{
																				if (getTypeLine().contentEquals("VOID"))		// Ligne annulée
																				{
																					String qtyBufTemp = qty.toString() + " x";
																					// A cancelled line gets a "-" before the description
																					// and always shows "qty x", even for 1. The TVA code
																					// is glued to the amount, so it counts inside the
																					// 11-char column.
																					lineToPrint = String.format(printLineFormat,"-" + getArtDesc(),qtyBufTemp,doFormatNum(pu),doFormatNum(qty*pu)+getTVAcode());
																				}
																				else
																				{
																					if (getTypeLine().contentEquals("CUT"))
																					{	
																						lineToPrint = "-----\n";
																					}
																					else
																					{																				
																						if (getTypeLine().contentEquals("STARTSTD"))
																						{
																							lineToPrint = String.format(printStartTicketFormat,"*",getNumTicket().toString(),getRef())+"\n";
																						}
																						else
																						{																				
																							// For qty 1 the quantity column stays blank.
																							String qtyBufTemp = "";
																	
																							// On rajoute le "x" après la quantité
																							if (qty != 1)
																							{
																								// Si la quantité différente de 1 on rajoute le "x" après
																								qtyBufTemp = qty.toString() + " x";
																							}
																	
																							// On imprime la ligne
																							lineToPrint = String.format(printLineFormat,getArtDesc(),qtyBufTemp,doFormatNum(pu),doFormatNum(qty*pu)+getTVAcode());
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
				
		}
		
		return lineToPrint;
	}
    
    /**
     * Turns hundredths into a comma decimal with two digits. The sign is stripped first and put
     * back afterwards, so -5 gives "-0,05" and 1234 gives "12,34".
     */
    private String doFormatNum(int in)
	{
    	// Convertir le montant pour un format d'affichage

    		String chaineArendre;

			Boolean estNegatif = false;

			if (in < 0)
			{
				in = in*-1;	// Si montant négatif, on le passe en positif
				estNegatif = true;
			}
			
			// Et la valeur à ajouter après conversion
			int partieEntiere = in/100;
			int partieDecimale = in - (partieEntiere*100);

			if (estNegatif)
			{
				// On remet le signe moins devant le montant
				chaineArendre = String.format("-%d,%02d",partieEntiere,partieDecimale);
			}	
			else
			{
				chaineArendre = String.format("%d,%02d",partieEntiere,partieDecimale);
			}	

			return chaineArendre;
			
	}
	
	/**
	 * Description de l'article
	 * @return Description de l'article
	 */ 
	public String getArtDesc()
	{
		return artDesc;
	}
	
	/**
	 * Code de TVA
	 * @return Code de TVA précédé de "T"
	 */

	public String getTVAcode()
	{
		return "T"+codeTva;
	}
	
	/**
	 * Empty when qty is 1. Otherwise, for example, qty 3 with pu 250 gives "3 x 2,50 =>".
	 */
	public String getQtyIfMultiple()
	{
		String lineToDisplay = "";
		String puToDisplay = doFormatNum(pu);

		if (qty != 1)
		{
			lineToDisplay = qty + " x " + puToDisplay + " =>";
		}

		return lineToDisplay;
	}
	
	/**
	 * Montant de la quantité formaté suivi de "=>" sur ligne TVA
	 * @return Montant formaté suivi de "=>"
	 */	
	public String getQtyForTVA()
	{
		return doFormatNum(qty) + " =>";
	}
	
	/**
	 * Prix unitaire à afficher
	 * @return pu Prix unitaire à afficher
	 */	
	public String getPuInDisplayFormat()
	{
		return doFormatNum(pu);
	}
	
	/**
	 * Total de la ligne (quantité x prix unitaire) à afficher
	 * @return total Total de la ligne à afficher
	 */	
	public String getTotOfLine()
	{
		// The product is computed in int before it is formatted.
		return doFormatNum(qty * pu);
	}
	
	/**
	 * Ref de l'art
	 * 
	 * @return ref Ref de l'art
	 */	 
	public String getRef()
	{
		return ref;
	}
	
	/**
	 * Description de la TVA
	 * 
	 * @return tvaDesc Description de la TVA
	 */	
	public String getTvaDesc()
	{
		return tvaDesc;
	}
	
	/**
	 * Type de ligne
	 * 
	 * @return typeLine
	 */		
	public String getTypeLine()
	{
		return typeLine;
	}
	
	/**
	 * Quantité
	 * 
	 * @return qty 
	 */		
	public Integer getQty()
	{
		return qty;
	}
	
	/**
	 * Prix Unitaire
	 * 
	 * @return pu Prix Unitaire
	 */			
	public Integer getPu()
	{
		return pu;
	}	

	/**
	 * Num du ticket en cours
	 * 
	 * @return numTicket Num du ticket en cours
	 */			
	public Integer getNumTicket()
	{
		return numTicket;
	}	
	
	/**
	 * Ligne annulée ?
	 * 
	 * @return cancelled Si OUI ligne annulée
	 */			
	public Boolean isCancelled()
	{
		return cancelled;
	}	
	
	/**
	 * Numéro unique
	 * 
	 * @return numUnique Numéro unique
	 */		
	public Integer getNumUnique()
	{
		return numUnique;
	}
	
		
}
