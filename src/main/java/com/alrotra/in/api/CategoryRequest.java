/*
 * Asks the server for the Category tab and turns its "sections" array into Section objects, each
 * holding SectionItem entries built from the section's "items". The response counts as ready only
 * once at least one section was parsed, so a body with no sections leaves it not ready.
 */
package com.alrotra.in.api;

import android.content.Context;

import com.alrotra.in.api.core.BaseRequest;
import com.alrotra.in.api.core.CacheableResponse;
import com.alrotra.in.model.Section;
import com.alrotra.in.model.SectionItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Category tab: sections of categories, each linking to its app list.
 */
public class CategoryRequest extends BaseRequest {

    public CategoryRequest(Context context) {
    }

    @Override
    public String getUrl() {
        return "/ams/categories";
    }

    public static class CategoryResponse extends CacheableResponse {
        private List<Section> sections = new ArrayList<Section>();

        @Override
        protected void parse(JSONObject json) {
            // Sections collect in a fresh list that replaces the field only after the loop ends,
            // so an exception midway (caught and logged by BaseResponse.parse(byte[])) keeps the
            // earlier sections.
            List<Section> parsed = new ArrayList<Section>();
            JSONArray array = json.optJSONArray("sections");
            // A missing "sections" key gives a null array and so zero sections.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                Section section = new Section();
                section.id = object.optInt("id");
                section.title = object.optString("title");
                JSONArray items = object.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject itemJson = items.optJSONObject(j);
                    SectionItem item = new SectionItem();
                    item.id = itemJson.optInt("id");
                    item.name = itemJson.optString("name");
                    // The item's "icon" becomes iconUrl and its "link" becomes url.
                    item.iconUrl = itemJson.optString("icon");
                    item.url = itemJson.optString("link");
                    section.items.add(item);
                }
                parsed.add(section);
            }
            sections = parsed;
        }

        @Override
        public boolean isReady() {
            // For example, {"sections":[]} parses fine but is not ready.
            return !sections.isEmpty();
        }

        public List<Section> getSections() {
            return sections;
        }
    }
}
