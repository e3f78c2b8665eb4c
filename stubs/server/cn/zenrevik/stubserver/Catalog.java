// Stand-in for the app's remote servers: the catalogue (categories, books, chapters) read from catalog.json.
package cn.zenrevik.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable view of stubs/catalog.json with the look-ups the endpoints need. */
final class Catalog {

    static final class Category {
        int id, type, parent;
        String name, img;
    }

    static final class Chapter {
        int id, duration;
        String name, path;
        Book book;
    }

    static final class Book {
        int id, category, popularity, state, ni;
        String name, artist, img, update, user, create, summary;
        List<Integer> related = new ArrayList<>();
        List<Chapter> chapters = new ArrayList<>();
    }

    final int root;
    final List<Category> categories = new ArrayList<>();
    final List<Book> books = new ArrayList<>();
    private final Map<Integer, Category> catById = new LinkedHashMap<>();
    private final Map<Integer, Book> bookById = new LinkedHashMap<>();
    private final Map<Integer, Chapter> chapterById = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Catalog(Path file) throws IOException {
        Map<String, Object> top = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        root = num(top.get("root"), 1);
        for (Object o : list(top.get("categories"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            Category c = new Category();
            c.id = num(m.get("Id"), 0);
            c.name = str(m.get("Name"));
            c.type = num(m.get("Type"), 2);
            c.parent = num(m.get("Parent"), 0);
            c.img = str(m.get("Img"));
            categories.add(c);
            catById.put(c.id, c);
        }
        for (Object o : list(top.get("books"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            Book b = new Book();
            b.id = num(m.get("Id"), 0);
            b.name = str(m.get("Name"));
            b.artist = str(m.get("Artist"));
            b.category = num(m.get("Category"), 0);
            b.popularity = num(m.get("PlCntAll"), 0);
            b.state = num(m.get("State"), 0);
            b.ni = num(m.get("Ni"), 1);
            b.img = str(m.get("Img"));
            b.update = str(m.get("Update"));
            b.user = str(m.get("User"));
            b.create = str(m.get("Create"));
            b.summary = str(m.get("Summary"));
            for (Object r : list(m.get("Related"))) b.related.add(num(r, 0));
            for (Object co : list(m.get("Chapters"))) {
                Map<String, Object> cm = (Map<String, Object>) co;
                Chapter ch = new Chapter();
                ch.id = num(cm.get("Id"), 0);
                ch.name = str(cm.get("Name"));
                ch.duration = Math.max(1, num(cm.get("Duration"), 1));
                ch.path = str(cm.get("Path"));
                ch.book = b;
                if (chapterById.put(ch.id, ch) != null)
                    throw new IOException("duplicate chapter id " + ch.id + " in " + file);
                b.chapters.add(ch);
            }
            books.add(b);
            bookById.put(b.id, b);
        }
    }

    Category category(int id) { return catById.get(id); }
    Book book(int id) { return bookById.get(id); }
    Chapter chapter(int rid) { return chapterById.get(rid); }

    List<Category> children(int parent) {
        List<Category> out = new ArrayList<>();
        for (Category c : categories) if (c.parent == parent && c.id != parent) out.add(c);
        return out;
    }

    /** True if category {@code id} is {@code ancestor} or lies below it. */
    boolean isUnder(int id, int ancestor) {
        for (int hops = 0; hops < 64; hops++) {
            if (id == ancestor) return true;
            Category c = catById.get(id);
            if (c == null || c.parent == id) return false;
            id = c.parent;
        }
        return false;
    }

    /** Books filed in the category or any of its sub-categories, in catalogue order. */
    List<Book> booksUnder(int catId) {
        List<Book> out = new ArrayList<>();
        for (Book b : books) if (isUnder(b.category, catId)) out.add(b);
        return out;
    }

    Chapter chapterByPath(Book b, String path) {
        for (Chapter c : b.chapters) if (!c.path.isEmpty() && c.path.equals(path)) return c;
        return null;
    }

    Book bookByCover(int idMod100, String img) {
        for (Book b : books) if (b.id % 100 == idMod100 && !b.img.isEmpty() && b.img.equals(img)) return b;
        return null;
    }

    Category categoryByImg(String img) {
        for (Category c : categories) if (!c.img.isEmpty() && c.img.equals(img)) return c;
        return null;
    }

    private static List<Object> list(Object o) {
        if (o instanceof List) {
            @SuppressWarnings("unchecked") List<Object> l = (List<Object>) o;
            return l;
        }
        return Collections.emptyList();
    }

    private static int num(Object o, int dflt) {
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String) {
            try { return Integer.parseInt(((String) o).trim()); } catch (NumberFormatException e) { return dflt; }
        }
        return dflt;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
