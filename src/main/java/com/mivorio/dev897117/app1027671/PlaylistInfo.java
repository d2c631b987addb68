/*
 * A wide set of nullable String texts that no code here reads one by one. infoFields collects them
 * by reflection and copyInfoTo copies each one to another instance, and Playlist uses the same
 * list to write them to JSON and read them back. A new String field added here is therefore copied
 * and saved without further changes.
 */
package com.mivorio.dev897117.app1027671;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The descriptive texts of a playlist, shared by Playlist and its expander so managers can copy them one to one. */
class PlaylistInfo {
    public String title, name, subtitle, description, details, info, annotation;
    public String author, creator, publisher, copyright, artist, album, genre, category;
    public String defaultArtist, defaultAlbum, defaultGenre, defaultImage;
    public String image, imageUrl, artwork, artworkUrl, artUrl, albumArt, coverUrl;
    public String link, url, websiteUrl, baseUrl, type, email;
    public String directory, mimeType, extension, sortOrder;
    public String metadata, settings, options, extras, extra, attributes, flags;
    public String files, titles, descriptions, trackTypes, tracks;
    public String descriptionsFolder, titlesFolder, typesFolder;
    public String fileNameStart, fileNameEnd, trackNumberStart, trackNumberEnd;
    public String range, startTime, playlistStartId, maxRepeats;
    public String streamRewrite, streamRewritePattern, streamRewriteReplacement, preResolveStreams;

    /** The info fields, for copying and saving them all alike. */
    static List<Field> infoFields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : PlaylistInfo.class.getDeclaredFields()) {
            // Only this class's own instance String fields count; getDeclaredFields leaves out
            // subclass fields such as Playlist.id.
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    void copyInfoTo(PlaylistInfo other) {
        try {
            for (Field field : infoFields()) {
                // A shallow copy that overwrites the target's values, nulls included.
                field.set(other, field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
