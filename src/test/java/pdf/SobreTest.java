/*
 * Tests the Sobre envelope builder end to end: building the PDF, signing it, the command-line help
 * and reading text files. A one-time setup creates a logo image, a PKCS12 keystore and a supports
 * list in a temporary folder. Every test then reads these shared files through static fields.
 * Command-line tests run Sobre in a child JVM and inspect its merged output and exit code.
 */
package pdf;

import static org.junit.Assert.*;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SobreTest {

    /**
     * One folder for the whole class, created before preparar runs and deleted after the last
     * test; every generated file lives under it.
     */
    @ClassRule
    public static TemporaryFolder carpeta = new TemporaryFolder();

    static File logo, certificado, soportes;
    /**
     * Keystore password used both to create the keystore and to sign; the command-line test checks
     * it never appears in the program's output.
     */
    static final String CLAVE = "clave123";

    @BeforeClass
    public static void preparar() throws Exception {
        // La verificacion de firmas de iText necesita el proveedor BouncyCastle
        Security.addProvider(new BouncyCastleProvider());
        logo = carpeta.newFile("logo.png");
        // A blank 20x20 RGB image is enough, since only a readable PNG is needed for the logo.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", logo);
        certificado = new File(carpeta.getRoot(), "prueba.p12");
        // Uses the keytool of the running JDK, so no separate install is needed; it creates an RSA
        // 2048 key pair with a 30-day self-signed certificate under alias prueba.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", certificado.getPath(), "-storetype", "PKCS12",
                "-storepass", CLAVE, "-alias", "prueba", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=Prueba, O=Camara, C=CO").inheritIO().start();
        // Waiting for exit code 0 guarantees the keystore exists before any test signs with it.
        assertEquals(0, keytool.waitFor());
        // Dos soportes; la ruta del primero ocupa dos lineas
        soportes = carpeta.newFile("soportes.txt");
        // The page-two assertions show the split path rejoined into one URL and the trailing
        // asterisk left out of the label.
        escribir(soportes, "https://ejemplo.org/soportes/\nformulario.pdf|Formulario de solicitud*\n"
                + "https://ejemplo.org/anexo.pdf|Anexo del tramite\n");
    }

    static void escribir(File archivo, String texto) throws IOException {
        // Encoding explicitly as UTF-8 keeps accented text independent of the platform default
        // charset.
        Files.write(archivo.toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The 19 positional arguments in the order Sobre reads them: index 14 hash, 15 output PDF, 16
     * keystore, 17 password (shown as parameter 18), 18 supports file.
     */
    static String[] parametros(File salida) {
        return new String[]{logo.getPath(), "Cámara de Comercio Ejemplo", "Calle 1 # 2-3",
            "601 555 0000", "Bogotá", "0001234567", "2026-12-12 08:00", "CC 123 Juan Pérez",
            "CC 456 Ana Gómez", "Matrícula mercantil", "3", "Registro", "Serie 1 / Subserie 2",
            "Firmante 1: Ana Gómez|Firmante 2: Juan Pérez", "hash-abc123", salida.getPath(),
            certificado.getPath(), CLAVE, soportes.getPath()};
    }

    static File construir(String nombre) throws Exception {
        // A fresh subfolder per call keeps outputs and their -SF copies from different tests
        // apart.
        File pdf = new File(carpeta.newFolder(), nombre);
        new Sobre().construirSobre(parametros(pdf));
        return pdf;
    }

    /** Ejecuta pdf.Sobre en otra JVM (main llama System.exit); devuelve la salida y el codigo. */
    static String[] ejecutar(File directorio, String... argumentos) throws Exception {
        // The same java binary and classpath as the test JVM, so Sobre and its libraries resolve.
        List<String> comando = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "pdf.Sobre"));
        comando.addAll(Arrays.asList(argumentos));
        File salida = carpeta.newFile();
        // Merging stderr into a file instead of a pipe lets the child run without blocking on a
        // full buffer.
        Process proceso = new ProcessBuilder(comando).directory(directorio)
                .redirectErrorStream(true).redirectOutput(salida).start();
        // Result layout: index 0 is the combined output, index 1 the exit code as text.
        String codigo = String.valueOf(proceso.waitFor());
        return new String[]{new String(Files.readAllBytes(salida.toPath()), StandardCharsets.UTF_8), codigo};
    }

    @Test
    public void ayuda() throws Exception {
        File directorio = carpeta.newFolder();
        String[] sinArgumentos = ejecutar(directorio);
        assertEquals("0", sinArgumentos[1]);
        assertTrue(sinArgumentos[0].contains("Ayuda --> java -jar armarSobreV2.jar -h"));

        // The help flag is given as the second argument, and upper case is accepted.
        String[] uso = ejecutar(directorio, "x", "-H");
        assertEquals("0", uso[1]);
        assertTrue(uso[0].contains("MODO DE USO"));
        // (?s) lets the pattern span lines; each marker [1] to [19] must be followed by spaces and
        // some description.
        for (int i = 1; i <= 19; i++) {
            assertTrue("parametro " + i, uso[0].matches("(?s).*\\[" + i + "\\] +\\S.*"));
        }
        // Neither call may leave files in the working directory.
        assertEquals(0, directorio.list().length);
    }

    @Test
    public void comandoCompleto() throws Exception {
        File directorio = carpeta.newFolder();
        File salida = new File(directorio, "OUT.pdf");
        String[] resultado = ejecutar(directorio, parametros(salida));
        // The child's output is the failure message, to help diagnose a non-zero exit.
        assertEquals(resultado[0], "0", resultado[1]);
        assertTrue(resultado[0].contains("Param 18 : ****"));
        assertFalse(resultado[0].contains(CLAVE));
        // After signing, the unsigned file is removed and only the copy with the -SF suffix
        // remains.
        assertFalse(salida.exists());
        PdfReader reader = new PdfReader(new File(directorio, "OUT-SF.pdf").getPath());
        assertTrue(reader.getAcroFields().verifySignature("firma").verify());
    }

    @Test
    public void construirSobre() throws Exception {
        PdfReader reader = new PdfReader(construir("sobre.pdf").getPath());
        String xmp = new String(reader.getMetadata(), StandardCharsets.UTF_8);
        // The XMP metadata must declare PDF/A-3 level B conformance.
        assertTrue(xmp, xmp.contains("pdfaid:part=\"3\"") && xmp.contains("pdfaid:conformance=\"B\""));
        assertEquals("SOBRE TRÁMITES SII", reader.getInfo().get("Title"));
        // The hash argument (index 14) is stored as a custom document info entry.
        assertEquals("hash-abc123", reader.getInfo().get("HASH_FIRMADO"));
        assertEquals(2, reader.getNumberOfPages());

        String portada = PdfTextExtractor.getTextFromPage(reader, 1);
        for (String texto : new String[]{"Cámara de Comercio Ejemplo", "Bogotá",
            "Nro. Liquidación / Nro. Recuperación : 0001234567", "Cliente : CC 123 Juan Pérez",
            "Serie y subserie : Serie 1 / Subserie 2",
            "Firmante 1: Ana Gómez\nFirmante 2: Juan Pérez"}) {
            assertTrue(texto, portada.contains(texto));
        }
        String paginaSoportes = PdfTextExtractor.getTextFromPage(reader, 2);
        for (String texto : new String[]{"ENLACE A SOPORTES:",
            "Formulario de solicitud\nhttps://ejemplo.org/soportes/formulario.pdf",
            "Anexo del tramite\nhttps://ejemplo.org/anexo.pdf"}) {
            assertTrue(paginaSoportes, paginaSoportes.contains(texto));
        }

        // Un archivo de soportes vacio deja la pagina de soportes sin entradas
        String[] sinSoportes = parametros(new File(carpeta.newFolder(), "vacio.pdf"));
        // Replaces the supports file (index 18) with an empty one; the PDF still has two pages.
        sinSoportes[18] = carpeta.newFile().getPath();
        new Sobre().construirSobre(sinSoportes);
        assertEquals(2, new PdfReader(sinSoportes[15]).getNumberOfPages());
    }

    @Test
    public void firmaPKCS12() throws Exception {
        // Con la extension en mayusculas la copia firmada tampoco sobrescribe el origen
        File pdf = construir("sobre.PDF");
        // A wrong password must raise IOException and leave the source PDF in place.
        try {
            new Sobre().firmaPKCS12(pdf.getPath(), certificado.getPath(), "otra");
            fail("una clave errada debe fallar");
        } catch (IOException esperado) {
            assertTrue(pdf.exists());
        }

        new Sobre().firmaPKCS12(pdf.getPath(), certificado.getPath(), CLAVE);
        assertFalse(pdf.exists());
        // The upper-case .PDF source still yields a lower-case sobre-SF.pdf copy.
        PdfReader reader = new PdfReader(new File(pdf.getParent(), "sobre-SF.pdf").getPath());
        assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, reader.getCertificationLevel());
        PdfPKCS7 firma = reader.getAcroFields().verifySignature("firma");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream entrada = new FileInputStream(certificado)) {
            ks.load(entrada, CLAVE.toCharArray());
        }
        // The signature must come from the certificate generated under alias prueba.
        assertEquals(ks.getCertificate("prueba"), firma.getSigningCertificate());
    }

    @Test
    public void leerTextoArchivo() throws Exception {
        File archivo = carpeta.newFile();
        escribir(archivo, "uno|Uno*\ndos|Dos");
        // Each line comes back terminated by a newline, including the last one, which has none in
        // the file.
        assertEquals("uno|Uno*\ndos|Dos\n", new Sobre().leerTextoArchivo(archivo.getPath()));
        try {
            // A missing file raises RuntimeException with a fixed message rather than an
            // IOException.
            new Sobre().leerTextoArchivo(new File(carpeta.getRoot(), "no-existe.txt").getPath());
            fail("un archivo inexistente debe fallar");
        } catch (RuntimeException e) {
            assertEquals("Archivo no encontrado", e.getMessage());
        }
    }
}
