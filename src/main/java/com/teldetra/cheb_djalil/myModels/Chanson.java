package com.teldetra.cheb_djalil.myModels;

/**
 * One song of the feed: its title and the address it plays from.
 */
public class Chanson {

	private String titre;

	private String url;

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
