/*
 * Describable catalog contract that exposes chapter entries, a cover image, metadata, a tag list
 * and a favourite flag, plus withFilter, which returns a Catalog for a given Filter.
 */
package id;

import java.util.Collection;
import java.util.List;

import filter.Filter;
import model.Describable;
import media.ImageSource;
import meta.Metadata2;
import meta.Tag;

public interface Catalog extends Describable {

    Catalog withFilter(Filter filter);

    Collection<Chapter> getEntries();

    ImageSource getCover();

    Metadata2 getInfo();

    List<Tag> getFiles();

    boolean isFavorite();

}
