/*
 * Yields objects read one per line from a character stream. hasNext checks whether any character
 * remains, and next reads a line and decodes it into the given class through JsonHelper.fromJson.
 * The caller releases the reader with close. EmptyIterator is returned when no reader iterator can
 * be built.
 */
package app.store;

import java.util.function.Consumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

public interface ObjectLineIterator<T> extends Iterator<T> {
    void close();

    class EmptyIterator<T> implements ObjectLineIterator<T> {
        public void close() {}
        public void forEachRemaining(Consumer consumer) {
            ObjectLineIterator.super.forEachRemaining(consumer);
        }
        public boolean hasNext() { return false; }
        /**
         * Returns null instead of throwing, as ReaderIterator does at the end.
         */
        public T next() { return null; }
        public void remove() {}
    }

    class ReaderIterator<T> implements ObjectLineIterator<T> {
        private final BufferedReader reader;
        private final Class<T> type;

        ReaderIterator(BufferedReader reader, Class<T> type) {
            this.reader = reader;
            this.type = type;
        }

        public void close() {
            try {
                this.reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Peeks one character ahead and rewinds, so nothing is consumed.
        public boolean hasNext() {
            boolean hasMore;
            try {
                // A mark limit of 1 allows exactly one character to be read before reset restores
                // the position.
                this.reader.mark(1);
                hasMore = true;
                // A read of -1 at the end of the stream ends iteration.
                if (this.reader.read() <= 0) {
                    hasMore = false;
                }
                this.reader.reset();
                return hasMore;
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Each line holds one JSON object.
        public T next() {
            String line;
            try {
                // Gives null at the end of the stream. A line that fails to decode also gives
                // null, because JsonHelper.fromJson prints the error and returns null.
                if ((line = this.reader.readLine()) == null) {
                    return null;
                }
                return JsonHelper.fromJson(line, this.type);
            } catch (RuntimeException | IOException re) {
                re.printStackTrace();
                return null;
            }
        }

        public void forEachRemaining(Consumer consumer) {
            ObjectLineIterator.super.forEachRemaining(consumer);
        }

        /**
         * Removal does nothing.
         */
        public void remove() { }
    }
}
