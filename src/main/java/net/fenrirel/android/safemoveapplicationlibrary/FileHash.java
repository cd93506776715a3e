package net.fenrirel.android.safemoveapplicationlibrary;

/**
 * A file hash value and the name of its hashing algorithm.
 */
public class FileHash
{
    public String value = null;
    public String algorithm = null;
    
    
    /**
     * The one-argument form assumes sha256, which IndexXmlParser uses for every package.
     */
    public FileHash(String hash)
    {
        this.value = hash;
        algorithm = "sha256"; // default
    }
    
    public FileHash(String hash, String algorithm)
    {
        this.value = hash;
        this.algorithm = algorithm;
    }
}
