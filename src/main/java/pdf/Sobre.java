/*
 * Builds a PDF/A-3B envelope document from command-line values and then signs it with a PKCS#12
 * certificate. main handles the help flag, echoes the arguments, and then calls two methods in
 * order. construirSobre writes the unsigned file to argument 16. firmaPKCS12 reads that file,
 * writes a certified copy and deletes the unsigned one. The two steps share only that output path,
 * so construirSobre must close its document before signing starts. A text file named by argument
 * 19 lists the attachment paths and descriptions that are printed on the second page.
 */
package pdf;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ICC_Profile;
import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.PdfAWriter;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Sobre {

    /**
     * These paths have no leading slash, so getClass().getResource resolves them relative to the
     * pdf package on the classpath.
     */
    public static final String FUENTE_PURITAN = "recursos/Puritan2.otf";
    public static final String FUENTE_ARIAL = "recursos/arial.ttf";
    public static final String PROFILE = "recursos/sRGB.profile";
    public static final String FONDO = "recursos/plantilla_fondo_sobre.jpg";

    /**
     * Requires at least 19 entries, because indices 0–15 and 18 are read here and fewer entries
     * throw ArrayIndexOutOfBoundsException. Indices 16 and 17 are left for firmaPKCS12. Flowing
     * content is added in a fixed order: header, details, signers and notice on page one, then
     * attachments on a new page.
     */
    public void construirSobre(String[] parametros) throws FileNotFoundException, DocumentException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, GeneralSecurityException, BadElementException, IOException {

        // A missing resource yields a null URL, and the urlPuritan.toString() or
        // urlArial.toString() call below then throws NullPointerException.
        URL urlPuritan = getClass().getResource(FUENTE_PURITAN);
        URL urlArial = getClass().getResource(FUENTE_ARIAL);
        /// Definiendo tipos de fuente
        Font fuentePuritan12Bold = FontFactory.getFont(urlPuritan.toString(), "Cp1252", true, 12, Font.BOLD, BaseColor.BLACK);
        // The true argument embeds each font, which PDF/A requires for every font used. Cp1252
        // covers the accented characters in the fixed Spanish text.
        Font fuentePuritan10Normal = FontFactory.getFont(urlPuritan.toString(), "Cp1252", true, 10);
        Font fuenteArial10Normal = FontFactory.getFont(urlArial.toString(), "Cp1252", true, 10);
        Font fuenteArial8BoldItalic = FontFactory.getFont(urlArial.toString(), "Cp1252", true, 8, Font.BOLD | Font.ITALIC);
        Font fuenteArial8Normal = FontFactory.getFont(urlArial.toString(), "Cp1252", true, 8);

        /// Obteniendo y definiendo parametros
        String LOGO_CAMARA = parametros[0];
        String NOMBRE_CAMARA = parametros[1];
        String DIRECCION_CAMARA = parametros[2];
        String TELEFONO_CAMARA = parametros[3];
        String CIUDAD_CAMARA = parametros[4];
        String CODIGO_BARRAS = parametros[5];
        String FECHA_HORA = parametros[6];
        String NOMBRE_CLIENTE = parametros[7];
        String NOMBRE_FIRMANTE = parametros[8];
        String TIPO_TRAMITE = parametros[9];
        String NUM_FOLIOS_DIGITALES = parametros[10];
        String DEPENDENCIA = parametros[11];
        String SERIE_SUBSERIE = parametros[12];
        String TEXTO_FIRMANTES = parametros[13]; // El caracter de separador es |
        String HASH_FIRMADO_ELECTRONICO = parametros[14];
        String RUTA_PDF_SALIDA = parametros[15]; // Sobre electronico formato PDF/A-3B
        // Index 18 is the nineteenth argument, the attachment list file in the help text.
        String RUTA_TXT_SOPORTES = parametros[18];

        /// ********************** INICIO DE CONSTRUCCION SOBRE **************************

        /// Se crea el objeto documento
        Document document = new Document(PageSize.LETTER);

        /// Se crea un objeto FileOutputStream
        FileOutputStream os = new FileOutputStream(RUTA_PDF_SALIDA);

        /// Se crea el objeto de escritura de PDF/A
        PdfAWriter writer = PdfAWriter.getInstance(
                document,
                os,
                PdfAConformanceLevel.PDF_A_3B
        );

        /// Define campos de información en el documento PDF
        document.addTitle("SOBRE TRÁMITES SII");
        // These info fields, together with the creation date, make up the document information
        // dictionary.
        document.addAuthor("ORGANIZACION EJEMPLO");
        document.addSubject("Generación de Sobre Electrónico integrado al SII");
        document.addKeywords("PDF/A,Sobre,Itextpdf,Java");
        document.addCreator("SII");
        document.addCreationDate();

        // Called before document.open so the writer produces the XMP metadata packet that PDF/A
        // conformance expects, built from the info fields set above.
        writer.createXmpMetadata();

        // addHeader stores the hash as a custom entry named HASH_FIRMADO in the document info, so
        // it travels as metadata rather than as page text.
        document.addHeader("HASH_FIRMADO", HASH_FIRMADO_ELECTRONICO);

        /// Abrir el documento
        document.open();

        Image fondo = Image.getInstance(getClass().getResource(FONDO));
        // With an absolute position the image does not push the text flow down. On a 612 x 792
        // point Letter page it is placed at (5, 5) and fitted within 607 x 787, keeping its aspect
        // ratio.
        fondo.setAbsolutePosition(5, 5);
        fondo.scaleToFit(PageSize.LETTER.getWidth() - 5, PageSize.LETTER.getHeight() - 5);

        // LOGO_CAMARA is passed unchanged to Image.getInstance as a file path or URL string.
        Image logo = Image.getInstance(LOGO_CAMARA);
        // 792 - 105 = 687 is the bottom edge of the logo. Fitting it into 65 x 65 keeps its top at
        // or below 752.
        logo.setAbsolutePosition(45, PageSize.LETTER.getHeight() - 105);
        logo.scaleToFit(65, 65);

        // Each header value ends with a newline, so name, address, phone and city print on
        // separate centred lines.
        Phrase tNOMBRE_CAMARA = new Phrase(NOMBRE_CAMARA + "\n", fuentePuritan12Bold);
        Phrase tDIRECCION_CAMARA = new Phrase(DIRECCION_CAMARA + "\n", fuenteArial10Normal);
        Phrase tTELEFONO_CAMARA = new Phrase(TELEFONO_CAMARA + "\n", fuenteArial10Normal);
        Phrase tCIUDAD_CAMARA = new Phrase(CIUDAD_CAMARA + "\n", fuenteArial10Normal);

        // Paragraph 1 - Encabezado con datos de la camara
        Paragraph parrafoTitulo = new Paragraph(10,"",fuentePuritan10Normal);
        parrafoTitulo.setAlignment(Paragraph.ALIGN_CENTER);
        // 20 points above and 40 below set the header apart from the detail block.
        parrafoTitulo.setSpacingBefore(20);
        parrafoTitulo.setSpacingAfter(40);
        parrafoTitulo.add(tNOMBRE_CAMARA);
        parrafoTitulo.add(tDIRECCION_CAMARA);
        parrafoTitulo.add(tTELEFONO_CAMARA);
        parrafoTitulo.add(tCIUDAD_CAMARA);
        
        // Paragraph 2 - Informacion Detalle Sobre
        String cadenaDetalle = "";
        // Eight labelled lines are built by concatenation. A null argument would print as the word
        // null, because Java string concatenation converts null that way.
        cadenaDetalle += "Nro. Liquidación / Nro. Recuperación : " + CODIGO_BARRAS + "\n";
        cadenaDetalle += "Fecha y hora de generación : " + FECHA_HORA + "\n";
        cadenaDetalle += "Tipo de trámite : " + TIPO_TRAMITE + "\n";
        cadenaDetalle += "Cliente : " + NOMBRE_CLIENTE + "\n";
        cadenaDetalle += "Firmante : " + NOMBRE_FIRMANTE + "\n";
        cadenaDetalle += "Nro. de folios : " + NUM_FOLIOS_DIGITALES + "\n";
        cadenaDetalle += "Dependencia : " + DEPENDENCIA + "\n";
        cadenaDetalle += "Serie y subserie : " + SERIE_SUBSERIE + "\n";

        Paragraph parrafoDetalle = new Paragraph(cadenaDetalle, fuenteArial10Normal);
        parrafoDetalle.setAlignment(Paragraph.ALIGN_CENTER);
        parrafoDetalle.setSpacingAfter(30);

        // Paragraph 3 - Firmantes

        String cadenaFirmantes = TEXTO_FIRMANTES.replace("|", "\n");

        // The separator swap above is a literal replace; for example "Ana|Luis" becomes
        // "Ana\nLuis", putting one signer per line.
        Paragraph parrafoFirmantes = new Paragraph(cadenaFirmantes, fuenteArial8BoldItalic);
        parrafoFirmantes.setAlignment(Paragraph.ALIGN_JUSTIFIED);
        parrafoFirmantes.setSpacingAfter(30);

        // Paragraph 4 - Comentarios
        String cadenaComentarios = "";
        // Fixed notice text. The trailing blank line leaves space after the last paragraph on page
        // one.
        cadenaComentarios += "De acuerdo con los procedimientos establecidos por la Cámara de Comercio para el firmado electrónico de trámites que se "
                + "presentan en forma no PRESENCIAL, este sobre electrónico contiene la información digital de los formularios, solicitudes y anexos "
                + "que forman parte del trámite que se está realizando. Los mismos han sido aprobados por el firmante y se constituyen en el soporte NO "
                + "FISICO (DIGITAL) de los documentos a radicar.\n"
                + "\n"
                + "Este sobre electrónico ha sido firmado digitalmente por la Cámara de Comercio para garantizar que el mismo no pueda ser alterado "
                + "después de su elaboración y así asegurar la integridad de los documentos contenidos en el mismo, de acuerdo con los términos y "
                + "principios establecidos en la Ley 527 de 1999 y en los decretos que reglamentan las transacciones electrónicas en el territorio "
                + "Colombiano.\n"
                + "\n"
                + "Le sugerimos que lo almacene en un lugar seguro pues se constituye en el ORIGINAL de la información que se presentó en la "
                + "Cámara de Comercio Este sobre, su contenido (anexos), así como la firma digital que lo avala, podrá ser visualizado con un "
                + "visor de archivos PDF.\n"
                + "\n";

        Paragraph parrafoComentarios = new Paragraph(cadenaComentarios, fuenteArial8Normal);
        parrafoComentarios.setAlignment(Paragraph.ALIGN_JUSTIFIED);

        /// Agrega el contenido al documento
        document.add(fondo);
        // Paragraphs flow in the order they are added. The two images use absolute positions, so
        // they land where set regardless of that order.
        document.add(logo ); // Agrega imagen de logo a documento        
        document.add(parrafoTitulo);
        document.add(parrafoDetalle);
        document.add(parrafoFirmantes);
        document.add(parrafoComentarios);
        
         // PDF/A requires an output intent with an ICC profile. The profile stream is read
         // completely by ICC_Profile.getInstance and closed right after. setOutputIntents must run
         // before document.close.
         InputStream resourceAsStream = getClass().getResourceAsStream(PROFILE);

        ICC_Profile icc = ICC_Profile.getInstance(resourceAsStream);
        resourceAsStream.close();
        writer.setOutputIntents("Custom", "", "http://www.color.org", "sRGB IEC61966-2.1", icc);

        // Echoes the attachment list path to standard output before it is read.
        System.out.println(RUTA_TXT_SOPORTES);
        // Cada soporte viene separado por '*' y su ruta y descripcion por '|'
        String contenidoArchivoTxt = leerTextoArchivo(RUTA_TXT_SOPORTES);
        // leerTextoArchivo ends every line with "\n", and this step removes those newlines so
        // entries may wrap across lines. Example: lines "a.pdf|Acta*" and "b.pdf|Anexo" give
        // "a.pdf|Acta*b.pdf|Anexo", which the split turns into two entries. A trailing "*" adds no
        // entry, because split drops trailing empty strings.
        contenidoArchivoTxt = contenidoArchivoTxt.replaceAll("\n","");
        String[] soportesAdjuntos = contenidoArchivoTxt.split("\\*");
        
        // The attachment list always starts on a new page, even when page one has room left.
        document.newPage();
        Phrase tituloSoportes = new Phrase("ENLACE A SOPORTES:\n\n", fuentePuritan12Bold);
        document.add(tituloSoportes);
                
        for(String soporte : soportesAdjuntos) {
            
                // Empty pieces, such as an empty file or "**", are skipped. Any other entry must
                // contain '|', or infoAdjunto[1] throws ArrayIndexOutOfBoundsException. Text after
                // a second '|' is ignored.
                if (soporte.isEmpty()) continue;
                String[] infoAdjunto = soporte.split("\\|");
                String rutaArchivoAdjunto = infoAdjunto[0];
                String descripcionArchivoAdjunto = infoAdjunto[1];
                // Each entry prints its description in bold italic, then its path in normal type
                // followed by a blank line.
                Paragraph parrafoDS = new Paragraph(descripcionArchivoAdjunto + "\n", fuenteArial8BoldItalic);
                Paragraph parrafoRS = new Paragraph(rutaArchivoAdjunto + "\n\n", fuenteArial8Normal);
                parrafoDS.setAlignment(Paragraph.ALIGN_CENTER);
                parrafoRS.setAlignment(Paragraph.ALIGN_CENTER);
                document.add(parrafoDS);
                document.add(parrafoRS);                
        }        
        
    
        /// Se cierra el documento
        document.close();

        /// Limpieza de consumo de memoria de objetos no usados
        System.gc();

        /// ********************** FIN DE CONSTRUCCION SOBRE **************************
    }

    // ********************** FUNCION PARA FIRMADO CON ARCHIVO **************************
    public void firmaPKCS12(String RUTA_PDF_ORIGEN, String RUTA_CERTIFICADO, String PASS_CERTIFICADO) throws GeneralSecurityException, IOException, DocumentException {

        System.out.println("Inicia el firmado del Sobre");

        // The input is the unsigned PDF/A file that construirSobre wrote.
        PdfReader reader = new PdfReader(RUTA_PDF_ORIGEN);
        // The signed copy is written next to the input with "-SF.pdf" in place of a final ".pdf"
        // in any case, or appended to a path without it, so it never overwrites the input.
        FileOutputStream os = new FileOutputStream(RUTA_PDF_ORIGEN.replaceFirst("(?i)(\\.pdf)?$", "-SF.pdf"));

        // '\0' keeps the source PDF version. The signed bytes go to os, and the reader's file is
        // only read.
        PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setReason("SII");
        appearance.setLocation("CO");
        // A certification signature that allows no later changes, so any edit after signing
        // invalidates it.
        appearance.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        // The visible signature goes on page 1, in a field named "firma", in the box given by
        // corners (320, 90) and (570, 40).
        appearance.setVisibleSignature(new Rectangle(320, 90, 570, 40), 1, "firma");

        // Uses Date.toString, so the shown time follows the JVM default time zone and format.
        appearance.setLayer2Text("Fecha de Certificación:  " + new Date().toString());
        // DESCRIPTION mode draws only the text set above, with no image or name graphic.
        appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);

        //Se obtiene el certificado digital pfx / p12
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // The provider is registered globally so that the PKCS12 store and the signature created
        // below can find it by name.
        Security.addProvider(provider);
        KeyStore ks = KeyStore.getInstance("PKCS12");

        FileInputStream contenido_pfx = new FileInputStream(RUTA_CERTIFICADO);
        // The same password opens the store and, below, the private key.
        ks.load(contenido_pfx, PASS_CERTIFICADO.toCharArray());
        contenido_pfx.close();
        // Only the first alias returned by the keystore is used. An empty store makes nextElement
        // throw NoSuchElementException.
        String alias = ks.aliases().nextElement(); // Get certificate alias from keystore.

        PrivateKey pk = (PrivateKey) ks.getKey(alias, PASS_CERTIFICADO.toCharArray());

        Certificate[] chain = ks.getCertificateChain(alias);

        // digital signature
        ExternalDigest digest = new BouncyCastleDigest();
        // The document digest is computed with SHA-512 through the provider registered above.
        ExternalSignature signature = new PrivateKeySignature(pk, "SHA-512", provider.getName());
        // This creates a detached CMS signature with no CRLs, no OCSP response and no timestamp.
        // An estimated size of 0 makes iText reserve its default signature space. The call also
        // completes and closes the signed output.
        MakeSignature.signDetached(appearance, digest, signature, chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);

        // The unsigned input is deleted only after signing has returned. The boolean result of
        // delete is not checked.
        new File(RUTA_PDF_ORIGEN).delete();

        System.out.println("Finaliza el firmado del Sobre");

    }
    // ********************** FIN FUNCION PARA FIRMADO CON ARCHIVO **************************

    // ********************** INICIO RUTINA PARA LEER ARCHIVO **************************
    public String leerTextoArchivo(String nombreArchivo) {
        String texto = "";

        FileReader archivo = null;
        String linea = "";
        try {
            // FileReader decodes the file with the platform default charset.
            archivo = new FileReader(nombreArchivo);
            BufferedReader lector = new BufferedReader(archivo);
            while ((linea = lector.readLine()) != null) {
                // Every line, including the last one, gets exactly one "\n", whatever line ending
                // it had. An empty file returns "".
                texto += linea + "\n";
            }
        } catch (java.io.FileNotFoundException e) {
            // Checked I/O errors are rethrown unchecked, which aborts construirSobre with a
            // generic message.
            throw new RuntimeException("Archivo no encontrado");
        } catch (java.io.IOException e) {
            throw new RuntimeException("Ocurrio un error de entrada / salida");
        } finally {
            if (archivo != null) {
                try {
                    // Closing the FileReader releases the file; the BufferedReader wraps it and
                    // holds no other resource.
                    archivo.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return texto;

    }
    // ********************** FIN RUTINA PARA LEER ARCHIVO **************************

    public static void main(String[] args) throws IOException, DocumentException, KeyStoreException, GeneralSecurityException {

        // Verifica si se envio al menos un parametro
        if (args.length <= 0) {
            // With no arguments, main only prints a hint about -h and exits with status 0.
            System.out.println("\t ");
            System.out.println("Ayuda --> java -jar armarSobreV2.jar -h");
            System.out.println("\t ");
            System.exit(0);
        }
        
        // Verifica ayuda de instrucciones
        if (args.length > 0) {
            // The check is case-insensitive: "-h" or "-H" in any position prints the usage list
            // and exits before any file is touched. The list is numbered from 1, while the code
            // indexes args from 0.
            for (String key : args) {
                if (key.toUpperCase().equals("-H")) {
                    System.out.println("\t ");
                    System.out.println("MODO DE USO (argumentos):");
                    System.out.println("\t [1]  RUTA DEL LOGO DE LA CC");
                    System.out.println("\t [2]  NOMBRE DE LA CC");
                    System.out.println("\t [3]  DIRECCION DE CC");
                    System.out.println("\t [4]  TELEFONO DE LA CC");
                    System.out.println("\t [5]  CIUDAD DE LA CC");
                    System.out.println("\t [6]  CODIGO DE BARRAS");
                    System.out.println("\t [7]  FECHA Y HORA");
                    System.out.println("\t [8]  IDENTIFICACION Y NOMBRE DEL CLIENTE");
                    System.out.println("\t [9]  IDENTIFICACION Y NOMBRE DEL FIRMANTE");
                    System.out.println("\t [10] TIPO DE TRAMITE");
                    System.out.println("\t [11] NUMERO DE FOLIOS DIGITALES");
                    System.out.println("\t [12] DEPENDENCIA");
                    System.out.println("\t [13] SERIE Y SUBSERIE");
                    System.out.println("\t [14] TEXTO DE FIRMANTES (SEPARADOS POR |)");
                    System.out.println("\t [15] HASH DE FIRMADO ELECTRONICO");
                    System.out.println("\t [16] RUTA DEL ARCHIVO SALIDA (SE OBTIENE UN ARCHIVO FORMATO PDF/A-3B)");
                    System.out.println("\t [17] RUTA DEL CERTIFICADO (pfx,p12)");
                    System.out.println("\t [18] CLAVE PRIVADA DEL CERTIFICADO");
                    System.out.println("\t [19] RUTA DE ARCHIVO TXT CON ANEXOS");
                    System.out.println("\t ");
                    System.exit(0);
                }
            }
        }

        Sobre app = new Sobre();

        // cont counts from 1 so the printed numbers match the usage list.
        int cont = 1;
        for (String argumento : args) {
            // La clave del certificado (parametro 18) no se muestra
            System.out.println("Param " + cont + " : " + (cont == 18 ? "****" : argumento));
            cont++;
        }

        // construirSobre must finish first, because args[15] is the file that firmaPKCS12 then
        // reads.
        app.construirSobre(args);

        // args[16] and args[17] are the certificate path and password, entries 17 and 18 of the
        // usage list.
        app.firmaPKCS12(args[15], args[16], args[17]);
    }
}
