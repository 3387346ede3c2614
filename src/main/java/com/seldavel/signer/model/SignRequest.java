/*
 * Carries the options of one signing request, with defaults for mode, placement, the text-search
 * box and appearance. isValid checks only the fields that the chosen mode and placement need.
 */
package com.seldavel.signer.model;

import java.util.List;
import java.util.Map;

public class SignRequest {
    public List<Position> positions;
    public String reason;
    public String location;
    public String document_name;
    public String mode = "dsc";              // "dsc" | "image_only" | "image_dsc"
    public String image_base64;              // required when mode is image_only or image_dsc
    public String placement_mode = "all";
    public String search_text;               // text to search for when placement_mode == "text"
    public String search_direction = "right";
    public int search_gap = 10;
    public int search_width = 150;
    public int search_height = 50;
    public boolean show_verified_badge = true;
    public boolean show_date = true;
    public String appearance_style = "seldavel";
    public Map<String, String> custom_fields;

    /**
     * Image modes need a non-blank image, checked first. After that, text placement needs
     * non-blank search text and ignores positions, while any other placement needs at least one
     * position. For example, placement "text" with mode "image_dsc" and no image fails on the
     * first check.
     */
    public boolean isValid() {
        if (("image_only".equals(mode) || "image_dsc".equals(mode))
                && (image_base64 == null || image_base64.isBlank())) {
            return false;
        }
        if ("text".equals(placement_mode)) {
            return search_text != null && !search_text.isBlank();
        }
        return positions != null && !positions.isEmpty();
    }
}
