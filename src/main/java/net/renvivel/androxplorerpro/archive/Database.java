package net.renvivel.androxplorerpro.archive;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import org.linguafranca.pwdb.Credentials;
import org.linguafranca.pwdb.kdbx.Helpers;
import org.linguafranca.pwdb.kdbx.KdbxCreds;
import org.linguafranca.pwdb.kdbx.KdbxHeader;
import org.linguafranca.pwdb.kdbx.KdbxSerializer;
import org.linguafranca.pwdb.security.StreamEncryptor;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;

import net.renvivel.androxplorerbase.errors.OperationException;
import net.renvivel.androxplorerpro.db.exceptions.DatabaseException;
import net.renvivel.androxplorerpro.parser.errors.DatabaseFormatException;
import net.renvivel.androxplorerpro.security.KeyEntry;
import net.renvivel.androxplorerpro.security.KeyStore;

/**
 * A password database in the KeePass 2 XML layout, kept as a tree of nodes. It is read from and
 * saved to plain XML, or KDBX (the encrypted form, through KeePassJava2) with a master key made
 * of a password, a key file or both.
 */
public class Database {
	/** The first 8 bytes of a KDBX file. */
	private static final byte[] SIGNATURE = { 0x03, (byte) 0xd9, (byte) 0xa2, (byte) 0x9a, 0x67, (byte) 0xfb, 0x4b, (byte) 0xb5 };

	private ArchiveNode document;
	private String path;
	private boolean encrypted;
	private Credentials credentials;
	/** The inner stream of the KDBX file that hides the values marked Protected. */
	private StreamEncryptor encryption;

	/**
	 * Reads the database file dbPath, as KDBX when encrypted (with password and the active key
	 * file of KeyStore) or else as plain XML; save() writes it back to path.
	 */
	public DbInfo open(String dbPath, String password, String path, boolean encrypted)
			throws IOException, DatabaseFormatException, OperationException {
		// The file is read from dbPath, but save() writes to path, and the two may differ.
		this.path = path;
		this.encrypted = encrypted;
		InputStream in = new BufferedInputStream(new FileInputStream(dbPath));
		try {
			if (encrypted) {
				byte[] signature = new byte[SIGNATURE.length];
				// mark/reset lets KdbxSerializer read the same signature bytes again. A file
				// shorter than the signature is rejected.
				in.mark(signature.length);
				if (in.read(signature) != signature.length || !Arrays.equals(signature, SIGNATURE))
					throw new DatabaseFormatException(dbPath + ": no KDBX signature");
				in.reset();
				KeyEntry key = KeyStore.getActive();
				// The key file comes from the active KeyStore entry, or "" when there is none.
				setMasterKey(password, (key == null) ? "" : key.path);
				KdbxHeader header = new KdbxHeader();
				try {
					in = KdbxSerializer.createUnencryptedInputStream(credentials, header, in);
				} catch (IllegalStateException e) {
					// wrong password or key file
					throw new OperationException(e.getMessage());
				}
				// Taken before read(), because read() uses it to unhide the Protected values.
				encryption = header.getStreamEncryptor();
			}
			document = read(in);
		} finally {
			in.close();
		}
		DbInfo info = new DbInfo();
		for (ArchiveNode child : document.children)
			info.put(child.name, child);
		// This is also false when there is no Root child at all.
		if (!(info.get("Root") instanceof DbRootNode))
			throw new DatabaseFormatException(dbPath + ": no Root element");
		return info;
	}

	/** A new encrypted database holding one empty top group named name; save() writes it to path. */
	public void create(String path, String name) {
		this.path = path;
		// No master key is set here, so setMasterKey must be called before save().
		this.encrypted = true;
		document = new ArchiveNode("KeePassFile");
		document.add(new ArchiveNode("Meta")).setProperty("DatabaseName", name);
		document.add(new DbRootNode()).add(new ArchiveFile(name, 49));
	}

	/** The master key of the encrypted form: a password, a key file ("" for none) or both. */
	public void setMasterKey(String password, String keyFile) throws IOException {
		// A null password counts as empty, and the password is hashed as its UTF-8 bytes.
		byte[] passwordBytes = (password == null ? "" : password).getBytes("UTF-8");
		if (keyFile == null || keyFile.length() == 0) {
			credentials = new KdbxCreds(passwordBytes);
			return;
		}
		InputStream key = new FileInputStream(keyFile);
		try {
			// An empty password gives a key-file-only key. The key stream is closed right after,
			// so KdbxCreds must read it here.
			credentials = (passwordBytes.length == 0) ? new KdbxCreds(key) : new KdbxCreds(passwordBytes, key);
		} finally {
			key.close();
		}
	}

	/** Writes the whole tree back to its file, encrypted again with the same master key. */
	public void save() throws IOException, DatabaseException {
		OutputStream out = new FileOutputStream(path);
		try {
			if (encrypted) {
				KdbxHeader header = new KdbxHeader();
				try {
					// Each save uses a new header, and with it a new inner stream, replacing the
					// one from open().
					out = KdbxSerializer.createEncryptedOutputStream(credentials, header, out);
				} catch (IllegalStateException e) {
					throw new DatabaseException(e.getMessage());
				}
				encryption = header.getStreamEncryptor();
				ArchiveNode meta = document.getChild("Meta");
				if (meta != null)
					meta.setProperty("HeaderHash", Helpers.encodeBase64Content(header.getHeaderHash()));
			}
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", Boolean.TRUE);
			write(serializer, document);
			serializer.endDocument();
			// Flushed before the finally block closes the encrypted stream.
			serializer.flush();
		} finally {
			out.close();
		}
	}

	private ArchiveNode read(InputStream in) throws IOException, DatabaseFormatException {
		ArchiveNode top = null;
		ArchiveNode node = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					ArchiveNode child = newNode(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++)
						child.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					if (node == null)
						top = child;
					else
						node.add(child);
					node = child;
				} else if (event == XmlPullParser.TEXT && node != null) {
					// Text may arrive in several pieces. Whitespace between child elements also
					// lands here, but write() emits text only for leaves.
					node.text += parser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					// protected values are unhidden in document order, as the inner stream runs
					if (isProtected(node))
						node.text = new String(encryption.decrypt(Helpers.decodeBase64Content(node.text.getBytes("UTF-8"))), "UTF-8");
					node = node.parent;
				}
			}
		} catch (XmlPullParserException e) {
			throw new DatabaseFormatException(e.getMessage());
		}
		// node != null means the input ended with an element still open.
		if (top == null || node != null)
			throw new DatabaseFormatException("no XML element, or one not closed");
		return top;
	}

	private ArchiveNode newNode(String tag) {
		if (tag.equals("Group")) {
			ArchiveFile group = new ArchiveFile();
			// Groups record whether they came from a KDBX file.
			group.encrypted = encrypted;
			return group;
		}
		if (tag.equals("Entry"))
			return new ArchiveFolder();
		if (tag.equals("Times"))
			return new ArchiveMetadata();
		if (tag.equals("Root"))
			return new DbRootNode();
		return new ArchiveNode(tag);
	}

	private boolean isProtected(ArchiveNode node) {
		// In plain XML, a Protected value is kept and written as it stands.
		return encrypted && "True".equals(node.attributes.get("Protected"));
	}

	private void write(XmlSerializer serializer, ArchiveNode node) throws IOException {
		serializer.startTag(null, node.name);
		for (Map.Entry<String, String> attribute : node.attributes.entrySet())
			serializer.attribute(null, attribute.getKey(), attribute.getValue());
		// Text is written only for elements without children, so a parent's whitespace is dropped.
		if (node.children.isEmpty()) {
			// Values are encrypted in document order, matching the order in which read() decrypts
			// them.
			if (isProtected(node))
				serializer.text(Helpers.encodeBase64Content(encryption.encrypt(node.text.getBytes("UTF-8"))));
			else
				serializer.text(node.text);
		}
		for (ArchiveNode child : node.children)
			write(serializer, child);
		serializer.endTag(null, node.name);
	}
}
