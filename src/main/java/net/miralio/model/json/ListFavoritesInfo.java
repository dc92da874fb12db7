/*
 * Response model that carries a list of FavoritesInfo records alongside the fields it inherits
 * from BaseInfo.
 */
package net.miralio.model.json;

import java.util.List;

import net.miralio.model.db.FavoritesInfo;

public class ListFavoritesInfo  extends BaseInfo{
private List<FavoritesInfo> data;

public List<FavoritesInfo> getData() {
	return data;
}

public void setData(List<FavoritesInfo> data) {
	this.data = data;
}

}
