/*
 * Renders each ticket line held by the adapter as one row of the oneticketline layout, filling
 * four text fields and choosing a background colour from the line's type string. getView casts
 * each item to StructTicketLine and reuses a recycled row when the list hands one in, otherwise
 * inflating a new one. It then resets visibility and typeface and runs a chain of exact
 * type-string comparisons that decides which StructTicketLine getters feed which field. A type
 * that matches no branch is shown as an article line, and a CUT line hides its row.
 */
package com.zalrivia.caisse;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Classe permettant de mettre en forme l'ensemble des lignes d'un ticket
 * Chaque ligne est contenue dans un objet StructTicketLine (cf.)
 *  
 */

public class TicketsArrayAdapter extends ArrayAdapter<Object> {
	
	/**
	 * Constructeur récupérant uniquement le contexte et le layout par défaut pour une ligne de la liste
	 *  
	 */
	public TicketsArrayAdapter(Context context, Integer textViewResourceId) {
		
		// Passes the row layout id to ArrayAdapter, which starts empty; the caller adds the lines
		// later, and rows built by getView come from oneticketline rather than from this id.
		super( context, textViewResourceId);
	}

	
	/**
	 * Redéfinition de la méthode qui transforme une ligne de ticket en ligne à afficher
	 * grâce au layout oneticketline.xml
	 *  
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cast relies on every recycled row having come from this adapter, whose rows have a
		// RelativeLayout root; convertView is null when the list has no row to recycle.
		RelativeLayout view = (RelativeLayout)convertView;	
		
		// On récupère l'objet correspondant à une ligne de ticket et initialisé par ailleurs
		// dans la liste des lignes du ticket
		StructTicketLine monElement = (StructTicketLine) this.getItem(position);
		 
		// Si la vue de l'élément n'a pas encore été créée, on la crée
		if( view == null) {
	
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent the layout params of the XML root are not resolved against the
			// list; the row is built once and then comes back later through convertView.
			view = (RelativeLayout) vi.inflate(R.layout.oneticketline, null);
			
		 }
		
		// on récupère les différentes infos à afficher sur la ligne
		TextView ticketArtDesc = (TextView) view.findViewById(R.id.TicketArtDesc);
		TextView ticketTVAcode = (TextView) view.findViewById(R.id.TicketTVAcode);
		TextView ticketQty = (TextView) view.findViewById(R.id.TicketQty);
		TextView ticketTotline = (TextView) view.findViewById(R.id.TicketTotline);
		
		// Must be reset on every call, because a recycled row may have been hidden by a "CUT" line
		// and would otherwise stay gone, or set in bold by a STARTX or STARTZ line.
		view.setVisibility(View.VISIBLE);
		ticketArtDesc.setTypeface(Typeface.DEFAULT);
		
		// Si c'est une ligne, on remplit les infos à afficher
		// sinon, ce type de ligne de rapport ou de sous-total doit être mis en forme
		String monTypeLine = monElement.getTypeLine();
		
		// contentEquals matches the exact characters, so a type differing in case or spacing falls
		// through to the article branch at the end. A VAT rate line shows description, code,
		// quantity for the rate and amount, on the same background as the TVX and TVZ lines.
		if (monTypeLine.contentEquals("TVA")) {
			String uneTVA = monElement.getTvaDesc();
			ticketArtDesc.setText(uneTVA);
			String unTVAcode = monElement.getTVAcode();
			ticketTVAcode.setText(unTVAcode);
			String uneQtyforTVA = monElement.getQtyForTVA();
			ticketQty.setText(uneQtyforTVA);
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(238, 213, 183));
			
		} else if (monTypeLine.contentEquals("TOTVA")) {
			ticketArtDesc.setText(R.string.totvatscreen);
			// Every branch writes all four fields, blanking the unused ones, so a recycled row
			// never keeps text from the line it showed before.
			ticketTVAcode.setText("");
			ticketQty.setText("");
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(210, 203, 178));
		} else if (monTypeLine.contentEquals("TOT")) {
			// TOT and ST differ only in their label; both use the same background as the TOX and
			// TOZ totals.
			ticketArtDesc.setText(R.string.total);
			ticketTVAcode.setText("");
			String uneQtyforTVA = monElement.getQty().toString();
			ticketQty.setText(uneQtyforTVA);
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(205, 183, 158));
			
		} else if (monTypeLine.contentEquals("ST")) {
			ticketArtDesc.setText(R.string.sub_total);
			ticketTVAcode.setText("");
			String uneQtyforTVA = monElement.getQty().toString();
			ticketQty.setText(uneQtyforTVA);
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(205, 183, 158));
		} else if (monTypeLine.contentEquals("GET")) {
			// GET and BACK leave the description empty, put their label in the quantity column and
			// the amount in the total column.
			ticketArtDesc.setText("");
			ticketTVAcode.setText("");
			ticketQty.setText(R.string.amount);
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(205, 203, 158));
		} else if (monTypeLine.contentEquals("BACK")) {
			ticketArtDesc.setText("");
			ticketTVAcode.setText("");
			ticketQty.setText(R.string.change);
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(205, 203, 158));
		
		} else if (monTypeLine.contentEquals("STARTX")) {
			// The start of an X report shows its letter in bold and its reference in the quantity
			// column, with no total.
			ticketArtDesc.setText("X");
			ticketArtDesc.setTypeface(ticketArtDesc.getTypeface(), Typeface.BOLD);
			ticketTVAcode.setText("");
			String laRef = monElement.getRef();
			ticketQty.setText(laRef);
			ticketTotline.setText("");
			view.setBackgroundColor(Color.rgb(255, 239, 213));
			
		} else if (monTypeLine.contentEquals("ARX")) {
			// Report article lines always show getQty() as text, unlike the plain article branch,
			// which uses getQtyIfMultiple.
			ticketArtDesc.setText(monElement.getArtDesc());
			ticketTVAcode.setText("");
			String leQty = monElement.getQty().toString();
			ticketQty.setText(leQty);
			ticketTotline.setText(monElement.getPuInDisplayFormat());
			view.setBackgroundColor(Color.rgb(255, 239, 213));
			
		} else if (monTypeLine.contentEquals("TVX")) {
			String uneTVA = monElement.getTvaDesc();
			ticketArtDesc.setText(uneTVA);
			String unTVAcode = monElement.getTVAcode();
			ticketTVAcode.setText(unTVAcode);
			String uneQtyforTVA = monElement.getQtyForTVA();
			ticketQty.setText(uneQtyforTVA);
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(238, 213, 183));
		} else if (monTypeLine.contentEquals("TOTVX")) {
			ticketArtDesc.setText(R.string.totvatscreen);
			ticketTVAcode.setText("");
			ticketQty.setText("");
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(210, 203, 178));
			
		} else if (monTypeLine.contentEquals("COPX")) {
			ticketArtDesc.setText(R.string.tl_coupon);
			ticketTVAcode.setText("");
			String leQty = monElement.getQty().toString();
			ticketQty.setText(leQty);
			// Coupon lines take their amount from getTotOfLine, as article and VOID lines do,
			// rather than from getPuInDisplayFormat.
			ticketTotline.setText(monElement.getTotOfLine());
			view.setBackgroundColor(Color.rgb(255, 180, 180));
			
		} else if (monTypeLine.contentEquals("TOX")) {
			ticketArtDesc.setText(R.string.total);
			ticketTVAcode.setText("");
			String leQty2 = monElement.getQty().toString();
			ticketQty.setText(leQty2);
			ticketTotline.setText(monElement.getPuInDisplayFormat());
			view.setBackgroundColor(Color.rgb(205, 183, 158));
			
		} else if (monTypeLine.contentEquals("STARTZ")) {
			// From here to TOZ the Z branches fill fields and colours the same way as their X
			// counterparts; only the letter on the start line differs.
			ticketArtDesc.setText("Z");
			ticketArtDesc.setTypeface(ticketArtDesc.getTypeface(), Typeface.BOLD);
			ticketTVAcode.setText("");
			String laRef = monElement.getRef();
			ticketQty.setText(laRef);
			ticketTotline.setText("");
			view.setBackgroundColor(Color.rgb(255, 239, 213));
		} else if (monTypeLine.contentEquals("ARZ")) {
			ticketArtDesc.setText(monElement.getArtDesc());
			ticketTVAcode.setText("");
			String leQty = monElement.getQty().toString();
			ticketQty.setText(leQty);
			ticketTotline.setText(monElement.getPuInDisplayFormat());
			view.setBackgroundColor(Color.rgb(255, 239, 213));
		} else if (monTypeLine.contentEquals("TVZ")) {
			String uneTVA = monElement.getTvaDesc();
			ticketArtDesc.setText(uneTVA);
			String unTVAcode = monElement.getTVAcode();
			ticketTVAcode.setText(unTVAcode);
			String uneQtyforTVA = monElement.getQtyForTVA();
			ticketQty.setText(uneQtyforTVA);
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(238, 213, 183));
		} else if (monTypeLine.contentEquals("TOTVZ")) {
			ticketArtDesc.setText(R.string.totvatscreen);
			ticketTVAcode.setText("");
			ticketQty.setText("");
			String unTotLine = monElement.getPuInDisplayFormat();
			ticketTotline.setText(unTotLine);
			view.setBackgroundColor(Color.rgb(210, 203, 178));
		} else if (monTypeLine.contentEquals("COPZ")) {
			ticketArtDesc.setText(R.string.tl_coupon);
			ticketTVAcode.setText("");
			String leQty = monElement.getQty().toString();
			ticketQty.setText(leQty);
			ticketTotline.setText(monElement.getTotOfLine());
			view.setBackgroundColor(Color.rgb(255, 180, 180));
			
		} else if (monTypeLine.contentEquals("TOZ")) {
			ticketArtDesc.setText(R.string.total);
			ticketTVAcode.setText("");
			String leQty2 = monElement.getQty().toString();
			ticketQty.setText(leQty2);
			ticketTotline.setText(monElement.getPuInDisplayFormat());
			view.setBackgroundColor(Color.rgb(205, 183, 158));
			
		} else if (monTypeLine.contentEquals("VOID")) {
			// Filled like an article line but always on the coupon background, which is a
			// different shade from a cancelled article.
			ticketArtDesc.setText(monElement.getArtDesc());
			String unTVAcode = monElement.getTVAcode();
			ticketTVAcode.setText(unTVAcode);
			ticketQty.setText(monElement.getQtyIfMultiple());
			ticketTotline.setText(monElement.getTotOfLine());
			view.setBackgroundColor(Color.rgb(255, 180, 180));
			
		} else if (monTypeLine.contentEquals("CUT")) {
			// The fields are left untouched because the row is not drawn.
			view.setVisibility(View.GONE);

		} else {
			
			// Si c'est pas une ligne standard ni un cut, C'est une ligne d'article
			ticketArtDesc.setText(monElement.getArtDesc());
			String unTVAcode = monElement.getTVAcode();
			ticketTVAcode.setText(unTVAcode);
			ticketQty.setText(monElement.getQtyIfMultiple());
			ticketTotline.setText(monElement.getTotOfLine());
			// Cancelled articles get their own shade; other articles share the background of
			// report start and report article lines.
			if (monElement.isCancelled()) {
				view.setBackgroundColor(Color.rgb(255, 200, 200));
			} else {
				view.setBackgroundColor(Color.rgb(255, 239, 213));
			}
		}
		
		// The same object is returned whether it was recycled or inflated, so the list can pass it
		// back later as convertView.
		return view;
	}
		
}
