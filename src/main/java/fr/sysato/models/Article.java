/*
 * Models a published article and converts it between four forms: an XML feed, SQLite rows, Android
 * Parcels and Java serialization. Parse runs a SAX handler over the feed text. The handler copies
 * element text into plain fields and packs repeated sub-elements (internal links, medias, extras)
 * into JSON arrays. The Cursor constructor and the two bind methods move those fields to and from
 * the ARTICLES table, with the nested arrays stored as JSON text. The Parcel constructor reads
 * values back in exactly the order writeToParcel writes them.
 */
package fr.sysato.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrevan.mobileyes.utils.Content;

import fr.sysato.handlers.DataHandler;

import java.io.CharArrayReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends Content, which drives the table schema and row reads and writes through the overridden
 * getters, factory and bind methods below.
 */
public class Article extends Content implements Serializable, Parcelable {

    private static final long serialVersionUID = -372L;

    /**
     * A single shared parser for the feed's eight-digit year, month and day dates, used by every
     * Parse call.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
            Locale.FRENCH);
    /**
     * The type value that marks an article as a picture gallery; see isDiaporama.
     */
    private static final String GALERY = "Galerie";

    public static final String table_name = "ARTICLES";
    /**
     * ordre is an autoincrement key, so it records insertion order, while the feed's id is kept
     * unique. The column order here differs from the select list and is not relied on by the
     * Cursor constructor.
     */
    public static final String db_create_fields =     "ordre INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                    + "id_rubrique INT64,"
                                                    + "id INT64 UNIQUE,"
                                                    + "type VARCHAR(12),"
                                                    + "datepub INT64,"
                                                    + "lien_flux VARCHAR(512),"
                                                    + "lien_web VARCHAR(512),"
                                                    + "statut VARCHAR(512),"
                                                    + "rubriques VARCHAR(512),"
                                                    + "magazine_num VARCHAR(60),"
                                                    + "magazine_titre VARCHAR(60),"
                                                    + "categories VARCHAR(512),"
                                                    + "payss VARCHAR(512),"
                                                    + "source_titre VARCHAR(512),"
                                                    + "source_ville VARCHAR(512),"
                                                    + "surtitre VARCHAR(512),"
                                                    + "titre VARCHAR(512),"
                                                    + "chapeau VARCHAR(512),"
                                                    + "texte VARCHAR(512),"
                                                    + "auteurs VARCHAR(512),"
                                                    + "liens_internes VARCHAR(512),"
                                                    + "article_extras VARCHAR(512),"
                                                    + "medias VARCHAR(512),"
                                                    + "is_favorite INT2";

    /**
     * The Cursor constructor reads columns by position in this exact order, so adding, removing or
     * reordering a name here must be mirrored there.
     */
    public static final String db_select_fields =     "id_rubrique,"
                                                    + "id,"
                                                    + "type,"
                                                    + "datepub,"
                                                    + "lien_flux,"
                                                    + "lien_web,"
                                                    + "statut,"
                                                    + "rubriques,"
                                                    + "magazine_num,"
                                                    + "magazine_titre,"
                                                    + "categories,"
                                                    + "payss,"
                                                    + "source_titre,"
                                                    + "source_ville,"
                                                    + "surtitre,"
                                                    + "titre,"
                                                    + "chapeau,"
                                                    + "texte,"
                                                    + "auteurs,"
                                                    + "liens_internes,"
                                                    + "medias,"
                                                    + "article_extras,"
                                                    + "is_favorite";

    /**
     * Same order as the bind(InsertHelper, int[]) calls; getBindIndexsForInsert turns these names
     * into the positions that method consumes one by one.
     */
    public static final String[] db_insert_fields = {
        "id_rubrique", "id", "type", "datepub", "lien_flux", "lien_web",
        "statut", "rubriques", "magazine_num", "magazine_titre", "categories",
        "payss", "source_titre", "source_ville", "surtitre", "titre", "chapeau",
        "texte", "auteurs", "liens_internes", "medias", "article_extras",
        "is_favorite"
    };

    /**
     * Each entry is a column list: a single-column one on id and a composite one on id_rubrique
     * then ordre.
     */
    public static final String[] db_indexs = {
        "id", "id_rubrique,ordre"
    };

    public long id;
    public String type;
    public String surtitre;
    public String titre;
    public String chapeau;
    public String texte;
    public Date datepub;
    public String statut;
    public String lien_web;
    public long id_rubrique;
    public String rubriques;
    public String magazine_num;
    public String magazine_titre;
    public String categories;
    public String payss;
    public String source_titre;
    public String source_ville;
    public String auteurs;
    public String lien_flux;
    /**
     * Each of these three arrays holds JSON objects built by the parser's handler and is stored as
     * JSON text in its own column.
     */
    public JSONArray liens_internes;
    public JSONArray medias;
    public JSONArray mExtrasArray;
    /**
     * Persisted as 1 or 0 in is_favorite; when read back, only the value 1 counts as true.
     */
    public boolean mFavorite;

    public Article(){
    }

    /**
     * Expects a cursor positioned on a row whose columns follow db_select_fields; the running
     * index i ties each read to that order.
     */
    public Article(Cursor c) {
        int i = 0;
        id_rubrique = c.getLong(i++);
        id = c.getLong(i++);
        type = c.getString(i++);
        datepub = new Date(c.getLong(i++));
        lien_flux = c.getString(i++);
        lien_web = c.getString(i++);
        statut = c.getString(i++);
        rubriques = c.getString(i++);
        magazine_num = c.getString(i++);
        magazine_titre = c.getString(i++);
        categories = c.getString(i++);
        payss = c.getString(i++);
        source_titre = c.getString(i++);
        source_ville = c.getString(i++);
        surtitre = c.getString(i++);
        titre = c.getString(i++);
        chapeau = c.getString(i++);
        texte = c.getString(i++);
        auteurs = c.getString(i++);
        try {
            // The i++ runs before the JSONArray constructor can throw, so a bad JSON column still
            // advances the index and the columns after it stay aligned. A NULL column (the feed had
            // no such element) reads as an empty array.
            liens_internes = new JSONArray(StringUtils.defaultString(c.getString(i++), "[]"));
        } catch (JSONException e) {
            // On malformed JSON the field stays null rather than empty, and construction carries
            // on.
            e.printStackTrace();
        }
        try {
            medias = new JSONArray(StringUtils.defaultString(c.getString(i++), "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            mExtrasArray = new JSONArray(StringUtils.defaultString(c.getString(i++), "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // is_favorite is the last selected column, so it is read at index 22 once the 22 columns
        // before it have been consumed.
        mFavorite = c.getLong(i++) == 1;
    }

    /**
     * Uses none of this instance's state and ignores the type parameter; it only builds a new
     * Article from the current cursor row.
     */
    public <T extends Content> Article factory(Cursor c) {
        return new Article(c);
    }

    /**
     * Binds values by position: indexs must come from getBindIndexsForInsert, so the k-th bind
     * here targets the k-th name in db_insert_fields.
     */
    @Override
    public void bind(DatabaseUtils.InsertHelper ih, int[] indexs) {
        int i = 0;
        ih.bind(indexs[i++], id_rubrique);
        ih.bind(indexs[i++], id);
        // a null field leaves its column unbound but still takes its index
        if(type!=null) ih.bind(indexs[i++], type); else i++;
        if(datepub!=null) ih.bind(indexs[i++], datepub.getTime()); else i++;
        if(lien_flux!=null) ih.bind(indexs[i++], lien_flux); else i++;
        if(lien_web!=null) ih.bind(indexs[i++], lien_web); else i++;
        if(statut!=null) ih.bind(indexs[i++], statut); else i++;
        if(rubriques!=null) ih.bind(indexs[i++], rubriques); else i++;
        if(magazine_num!=null) ih.bind(indexs[i++], magazine_num); else i++;
        if(magazine_titre!=null) ih.bind(indexs[i++], magazine_titre); else i++;
        if(categories!=null) ih.bind(indexs[i++], categories); else i++;
        if(payss!=null) ih.bind(indexs[i++], payss); else i++;
        if(source_titre!=null) ih.bind(indexs[i++], source_titre); else i++;
        if(source_ville!=null) ih.bind(indexs[i++], source_ville); else i++;
        if(surtitre!=null) ih.bind(indexs[i++], surtitre); else i++;
        if(titre!=null) ih.bind(indexs[i++], titre); else i++;
        if(chapeau!=null) ih.bind(indexs[i++], chapeau); else i++;
        if(texte!=null) ih.bind(indexs[i++], texte); else i++;
        if(auteurs!=null) ih.bind(indexs[i++], auteurs); else i++;
        if(liens_internes!=null) ih.bind(indexs[i++], liens_internes.toString()); else i++;
        if(medias!=null) ih.bind(indexs[i++], medias.toString()); else i++;
        if(mExtrasArray!=null) ih.bind(indexs[i++], mExtrasArray.toString()); else i++;
        // is_favorite is always bound, as 1 or 0, even when every other optional field is null.
        ih.bind(indexs[i++], mFavorite?1:0);
    }

    /**
     * Builds column values keyed by name, so unlike the positional bind the order of the put calls
     * does not matter. Null fields are simply left out of the map.
     */
    @Override
    public ContentValues bind() {
        ContentValues result = new ContentValues();
        result.put("id_rubrique", id_rubrique);
        // An id of 0 means the feed gave no usable id (absent, the text "null", or not a number),
        // so the id column is left out.
        if(id != 0)
        	result.put("id", id);
        if(type!=null) result.put("type", type);
        if(datepub!=null) result.put("datepub", datepub.getTime());
        if(lien_flux!=null) result.put("lien_flux", lien_flux);
        if(lien_web!=null) result.put("lien_web", lien_web);
        if(statut!=null) result.put("statut", statut);
        if(rubriques!=null) result.put("rubriques", rubriques);
        if(magazine_num!=null) result.put("magazine_num", magazine_num);
        if(magazine_titre!=null) result.put("magazine_titre", magazine_titre);
        if(categories!=null) result.put("categories", categories);
        if(payss!=null) result.put("payss", payss);
        if(source_titre!=null) result.put("source_titre", source_titre);
        if(source_ville!=null) result.put("source_ville", source_ville);
        if(surtitre!=null) result.put("surtitre", surtitre);
        if(titre!=null) result.put("titre", titre); 
        if(chapeau!=null) result.put("chapeau", chapeau);
        if(texte!=null) result.put("texte", texte);
        if(auteurs!=null) result.put("auteurs", auteurs);
        if(liens_internes!=null) result.put("liens_internes", liens_internes.toString());
        if(medias!=null) result.put("medias", medias.toString());
        if(mExtrasArray!=null) result.put("article_extras", mExtrasArray.toString());
        result.put("is_favorite", mFavorite ? 1 : 0);
        return result;
    }

    @Override
    public String getDb_create_fields() {
        return db_create_fields;
    }

    @Override
    public String getDb_select_fields() {
        return db_select_fields;
    }

    @Override
    public String[] getDb_insert_fields() {
        return db_insert_fields;
    }

    @Override
    public String[] getDb_indexs() {
        return db_indexs;
    }

    @Override
    public String getTableName() {
        return table_name;
    }

    /**
     * Resolves each name in db_insert_fields to its InsertHelper column index. For example, entry
     * 0 holds the index of id_rubrique and entry 22 that of is_favorite.
     */
    @Override
    public int[] getBindIndexsForInsert(DatabaseUtils.InsertHelper ih) {
        int[] indexsInteger = new int[db_insert_fields.length];
        for(int i = 0; i < db_insert_fields.length; i++)
            indexsInteger[i] = ih.getColumnIndex(db_insert_fields[i]);
        return indexsInteger;
    }

    /**
     * Parses a whole feed string into articles. Each article takes rubrique's id as id_rubrique,
     * or keeps 0 when rubrique is null. Returns the articles in document order, or null if any
     * exception escapes parsing. In that case articles read before the failure are not returned
     * either.
     */
    public static List<Article> Parse(String datas, final Rubriques rubrique){

        List<Article> articlesList = null;

        try{
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities referenced by the feed resolve to nothing
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            // A state machine driven by SAX callbacks. mArticle is the article being filled, the
            // three JSON pairs hold the current array and item, chars collects text, and the
            // boolean flags record which nested block is open.
            class ArticleHandler extends DefaultHandler {
                private List<Article> mArticlesList = new ArrayList<Article>();
                private Article mArticle;
                private JSONArray liens_internes;
                private JSONObject liens_interne;
                private JSONArray medias;
                private JSONObject media;
                private JSONArray mExtrasArray;
                private JSONObject mExtra;
                /**
                 * Collects text between resets. It is set to null at the start of container
                 * elements and after each value is taken, so one element's text does not leak into
                 * the next.
                 */
                private StringBuffer chars;
                /**
                 * rememberChars gates text collection; inELEMENT means inside article; inLiens,
                 * inVisuels and inExtraText mean inside a lien_interne, a media and an
                 * article_extra_texte element.
                 */
                private boolean rememberChars, inELEMENT, inLiens, inVisuels, inExtraText;

                public ArticleHandler() {

                }

                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes atts) throws SAXException {
                    try{
                        // A new article resets the buffer and starts with id 0 unless the id
                        // attribute parses as a long.
                        if(localName.equals("article")){
                            chars = null;                           
                            inELEMENT = true;
                            mArticle = new Article();
                            if(rubrique != null) {
                                mArticle.id_rubrique = rubrique.id;
                            }
                            // An id attribute holding the literal text null is treated like a
                            // missing one.
                            if(atts.getValue("id") != null && !atts.getValue("id").equals("null"))
                            	try {
									mArticle.id = Long.parseLong(atts.getValue("id"));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

                        }else if(localName.equals("liens_internes")){
                            liens_internes = new JSONArray();
                            chars = null;
                        }else if(localName.equals("lien_interne")){
                            // The type and id attributes become keys of the link object; its child
                            // elements are added later in endElement.
                            inLiens = true;
                            liens_interne = new JSONObject();
                            liens_interne.put("type", atts.getValue("type"));
                            liens_interne.put("id", atts.getValue("id"));
                            chars = null;
                        }else if(localName.equals("article_extras")){
                            mExtrasArray = new JSONArray();
                            chars = null;
                        }else if(localName.equals("article_extra")){
                            mExtra = new JSONObject();
                            mExtra.put("type", atts.getValue("type"));
                            chars = null;
                        } else if(localName.equals("article_extra_texte")){
                            inExtraText = true;
                            chars = null;
                        } else if(localName.equals("medias")){
                            medias = new JSONArray();
                            chars = null;
                        } else if (localName.equals("media")) {
                            inVisuels = true;
                            media = new JSONObject();
                            media.put("type", atts.getValue("type"));
                            if(atts.getValue("format") != null)
                            	media.put("format", atts.getValue("format"));
                            chars = null;
                        }
                        // Every start tag turns collection on, including simple fields such as
                        // titre that do not reset chars. Whitespace before such a field is
                        // therefore gathered with its text, and the trim in endElement removes it.
                        rememberChars = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                /**
                 * The order of the else-if branches is the rule here. The link, extra-text and
                 * media branches come before the article field branches, so a child named titre or
                 * type inside a media or link goes into that JSON object and does not overwrite
                 * the article's own field.
                 */
                @Override
                public void endElement(String uri, String localName, String qName)
                        throws SAXException {
                    // The article is added when its closing tag arrives, so a feed cut off
                    // mid-article yields no partial entry for it.
                    if (localName.equals("article")) {
                        inELEMENT = false;
                        mArticlesList.add(mArticle);
                    }else if(localName.equals("liens_internes")){
                        mArticle.liens_internes = liens_internes;
                    }else if(localName.equals("lien_interne")){
                        inLiens = false;
                        liens_internes.put(liens_interne);
                    }else if(inLiens && chars != null) {
                        try {
                            liens_interne.put(localName, chars.toString().trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        chars = null;
                    }else if(localName.equals("article_extras")){
                        mArticle.mExtrasArray = mExtrasArray;
                    }else if(localName.equals("article_extra")){
                        mExtrasArray.put(mExtra);
                    } else if(inExtraText && chars != null) {
                        try {
                            // The key is the element's own name, article_extra_texte, because this
                            // branch runs when that element itself closes.
                            mExtra.put(localName, chars.toString().trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        chars = null;
                        // Cleared here, since the extra's text element has no other closing
                        // branch.
                        inExtraText = false;
                    } else if(localName.equals("medias")){
                        mArticle.medias = medias;
                        chars = null;
                    } else if(localName.equals("media")) {
                        inVisuels = false;
                        medias.put(media);
                        chars = null;
                    } else if (inVisuels && chars != null) {
                        try {
                            media.put(localName, chars.toString().trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        chars = null;
                    } else if (inELEMENT && localName.equals("type")) {
                        if(chars != null){
                            mArticle.type = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("datepub")) {
                        if(chars != null){
                            try {
                                // Text that does not match the eight-digit pattern leaves datepub
                                // null, and bind() then leaves the datepub column out.
                                mArticle.datepub = sdf.parse(chars.toString().trim());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("lien_flux")) {
                        if(chars != null){
                            mArticle.lien_flux = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("lien_web")) {
                        if(chars != null){
                            mArticle.lien_web = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("statut")) {
                        if(chars != null){
                            mArticle.statut = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("rubriques")) {
                        if(chars != null){
                            mArticle.rubriques = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("magazine_num")) {
                        if(chars != null){
                            mArticle.magazine_num = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("magazine_titre")) {
                        if(chars != null){
                            mArticle.magazine_titre = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("categories")) {
                        if(chars != null){
                            mArticle.categories = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("payss")) {
                        if(chars != null){
                            mArticle.payss = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("source_titre")) {
                        if(chars != null){
                            mArticle.source_titre = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("source_ville")) {
                        if(chars != null){
                            mArticle.source_ville = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("surtitre")) {
                        if(chars != null){
                            mArticle.surtitre = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("titre")) {
                        if(chars != null){
                            mArticle.titre = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("chapeau")) {
                        if(chars != null){
                            mArticle.chapeau = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("texte")) {
                        if(chars != null){
                            mArticle.texte = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    } else if (inELEMENT && localName.equals("auteurs")) {
                        if(chars != null){
                            mArticle.auteurs = chars.toString().trim();
                            chars = null;
                        }
                        rememberChars = false;
                    }
                }

                /**
                 * SAX may split one text node into several calls, so chunks are appended to the
                 * existing buffer rather than replacing it.
                 */
                @Override
                public void characters(char[] ch, int start, int length) {
                    if(rememberChars){
                        if (chars == null) {
                            chars = new StringBuffer(new String(ch, start,
                                    length));
                        } else {
                            chars.append(new String(ch, start, length));
                        }
                    }
                }

                /**
                 * Read only after parse returns; the list grows as each article element closes.
                 */
                public List<Article> getArticlesList() {
                    return mArticlesList;
                }
            }

            ArticleHandler articleHandler = new ArticleHandler();
            xr.setContentHandler(articleHandler);

            // The whole feed is already in memory, so it is read from a char array instead of a
            // stream.
            Reader reader = new CharArrayReader(datas.toCharArray());
            xr.parse(new InputSource(reader));

            // Reached only when parsing completed without throwing; otherwise articlesList stays
            // null.
            articlesList = articleHandler.getArticlesList();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return articlesList;
    }

    /**
     * Identity rests on the feed id alone, so every article whose id is still 0 equals every other
     * one.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o)
            return true;
        // An exact class comparison, so an instance of a subclass is never equal to a plain
        // Article.
        if(o == null || Article.class != o.getClass())
            return false;

        Article article = (Article) o;

        return id == article.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its two halves. For example, id 0x100000002
        // gives 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }
    
    /**
     * The type is compared exactly and case-sensitively; a null type gives false.
     */
    public boolean isDiaporama() {
        return StringUtils.equals(type, GALERY);
    }

    /**
     * Lower-cases statut before comparing, so Payant and PAYANT both count as restricted.
     */
    public boolean isRestrictedToConnecterUser() {
        return statut.toLowerCase().equals("payant");
    }
    
    /**
     * categories holds one name per line. Each line becomes a quoted item in an IN list, so Sport
     * followed by L'Equipe on the next line gives 'Sport','L''Equipe'. Quotes are doubled before
     * newlines are replaced, so the separator quotes added afterwards are not doubled.
     */
    public Rubriques getRubrique(Context context) {
    	// quotes inside category names are doubled to stay inside the SQL literals
    	String args = "'" + categories.replace("'", "''").replace("\n", "','") + "'";
    	// Passes the built condition as a where clause on the Rubriques name column, with the
    	// remaining arguments null.
    	return DataHandler.getDbManager(context).selectContent("name in ("+ args + ")", null, null, Rubriques.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor read for read; inserting a field in only
     * one of the two shifts every value after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id_rubrique);
        dest.writeLong(id);
        dest.writeString(type);
        dest.writeSerializable(datepub);
        dest.writeString(lien_flux);
        dest.writeString(lien_web);
        dest.writeString(statut);
        dest.writeString(rubriques);
        dest.writeString(magazine_num);
        dest.writeString(magazine_titre);
        dest.writeString(categories);
        dest.writeString(payss);
        dest.writeString(source_titre);
        dest.writeString(source_ville);
        dest.writeString(surtitre);
        dest.writeString(titre);
        dest.writeString(chapeau);
        dest.writeString(texte);
        dest.writeString(auteurs);
        
		// A null array is written as an empty string, which the reader turns back into null
		// because an empty string is blank.
		if (liens_internes != null)
			dest.writeString(liens_internes.toString());
		else
			dest.writeString("");
        
		if (medias != null)
			dest.writeString(medias.toString());
		else
			dest.writeString("");
        
		if (mExtrasArray != null)
			dest.writeString(mExtrasArray.toString());
		else
			dest.writeString("");
        
        // The favorite flag travels as a single byte, 1 or 0.
        dest.writeByte((byte) (mFavorite ? 1 : 0));
    }

    /**
     * Android finds this field by the name CREATOR to rebuild Article instances and arrays of them
     * from a Parcel.
     */
    public static Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
    
    /**
     * Reads values in writeToParcel's order. A blank or unparsable JSON string leaves its array
     * null, which differs from the Cursor constructor, where a NULL column gives an empty array.
     */
    private Article(Parcel in) {
        id_rubrique = in.readLong();
        id = in.readLong();
        type = in.readString();
        datepub = (Date) in.readSerializable();
        lien_flux = in.readString();
        lien_web = in.readString();
        statut = in.readString();
        rubriques = in.readString();
        magazine_num = in.readString();
        magazine_titre = in.readString();
        categories = in.readString();
        payss = in.readString();
        source_titre = in.readString();
        source_ville = in.readString();
        surtitre = in.readString();
        titre = in.readString();
        chapeau = in.readString();
        texte = in.readString();
        auteurs = in.readString();
        String liens = in.readString();
        if (StringUtils.isNotBlank(liens))
            try {
                liens_internes = new JSONArray(liens);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        String visu = in.readString();
        if (StringUtils.isNotBlank(visu))
            try {
                medias = new JSONArray(visu);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        String extras = in.readString();
        if (StringUtils.isNotBlank(extras))
            try {
                mExtrasArray = new JSONArray(extras);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // Any non-zero byte reads as favorite.
        mFavorite = in.readByte() != 0;
    }

    /**
     * Each constant carries a display key, and toString returns that key rather than the
     * constant's name, so string comparisons see Note, Chandelle or Encadré.
     */
    public enum ExtraType {
        NOTE("Note"),
        CANDLE("Chandelle"),
        BOX("Encadré");

        private final String mKey;

        ExtraType(String key) {
            mKey = key;
        }

        @Override
        public String toString() {
            return mKey;
        }
    }
}
