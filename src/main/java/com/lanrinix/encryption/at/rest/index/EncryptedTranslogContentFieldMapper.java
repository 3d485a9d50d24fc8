package com.lanrinix.encryption.at.rest.index;

import java.util.Map;

import org.apache.lucene.search.Query;
import org.elasticsearch.index.mapper.DocumentParserContext;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.MetadataFieldMapper;
import org.elasticsearch.index.mapper.TextSearchInfo;
import org.elasticsearch.index.mapper.ValueFetcher;
import org.elasticsearch.index.query.SearchExecutionContext;

/**
 * The field under which CryptoTranslogIndexingOperationListener keeps a source in the translog. A
 * replayed operation is parsed before the listener decrypts it; with this field known that parse
 * needs no mapping update. It indexes nothing, since the listener replaces the parsed documents
 * with those of the decrypted source.
 */
public final class EncryptedTranslogContentFieldMapper extends MetadataFieldMapper {

    public static final String NAME = "_encrypted_tl_content";

    private static final EncryptedTranslogContentFieldMapper INSTANCE = new EncryptedTranslogContentFieldMapper();

    public static final TypeParser PARSER = new FixedTypeParser(c -> INSTANCE);

    private EncryptedTranslogContentFieldMapper() {
        super(new EncryptedTranslogContentFieldType());
    }

    @Override
    protected void parseCreateField(DocumentParserContext context) {
        // nothing to index
    }

    @Override
    protected String contentType() {
        return NAME;
    }

    private static final class EncryptedTranslogContentFieldType extends MappedFieldType {

        private EncryptedTranslogContentFieldType() {
            super(NAME, false, false, false, TextSearchInfo.NONE, Map.of());
        }

        @Override
        public String typeName() {
            return NAME;
        }

        @Override
        public ValueFetcher valueFetcher(SearchExecutionContext context, String format) {
            throw new IllegalArgumentException("Cannot fetch values for internal field [" + NAME + "].");
        }

        @Override
        public Query termQuery(Object value, SearchExecutionContext context) {
            throw new IllegalArgumentException("Cannot search on internal field [" + NAME + "].");
        }
    }
}
