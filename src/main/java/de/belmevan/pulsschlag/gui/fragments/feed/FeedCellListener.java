/*
 * Callbacks a feed cell raises when one of its controls is tapped, each passing the cell's
 * document and its list position.
 */
package de.belmevan.pulsschlag.gui.fragments.feed;

import de.belmevan.pulsschlag.core.domain.Document;

public interface FeedCellListener {

    public void onCommentButton(Document document, int position);

    public void onAuthor(Document document, int position);

    public void onLocation(Document document, int position);

    public void onLottery(Document document, int position);

    public void onShareButton(Document document, int position);
}
