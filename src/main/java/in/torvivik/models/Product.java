/*
 * Product record plus a static, process-wide cache of products keyed by product ID. setProducts
 * replaces the cache from a full list and addProduct inserts one entry. getProduct is the lookup
 * other classes use to resolve an OrderedItem's product ID.
 */
package in.torvivik.models;

import android.util.SparseArray;

import java.util.ArrayList;

public class Product {
    private int productID;
    private String productName;
    private float price;
    private String imageName;
    private int vendorID;
    private int categoryID;
    private boolean availability;
    /**
     * Kept apart from the sparse array: addProduct updates only the sparse array, so this list can
     * lack products that getProduct finds.
     */
    private static ArrayList<Product> products;
    private String description;
    /**
     * ID-to-product index; a repeated ID keeps the last product put.
     */
    private static SparseArray<Product> productSparseArray = new SparseArray<>();

    public Product() {
    }

    public Product(int productID, int categoryID, int vendorID, String imageName, String productName, float price, boolean availability, String description ) {
        this.productName = productName;
        this.vendorID = vendorID;
        this.productID = productID;
        this.imageName = imageName;
        this.categoryID = categoryID;
        this.price = price;
        this.availability = availability;
        this.description = description;
    }

    public String getImageName() {
        return imageName;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public String getProductName() {
        return productName;
    }

    public int getVendorID() {
        return vendorID;
    }

    public int getProductID() {
        return productID;
    }

    public float getPrice() {
        return price;
    }

    public boolean isAvailability() {
        return availability;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the cached list itself, not a copy, and null before the first setProducts call.
     */
    public static ArrayList<Product> getProducts() {
        return Product.products;
    }

    /**
     * Empties and refills both caches from the argument, which must not be null. Entries added
     * earlier by addProduct are dropped too.
     */
    public static void setProducts(ArrayList<Product> productArrayList) {
        if (Product.products != null) {
            Product.products.clear();
        } else {
            Product.products = new ArrayList<>();
        }
        Product.products.addAll(productArrayList);

        if (productSparseArray == null) {
            productSparseArray = new SparseArray<>();
        } else {
            productSparseArray.clear();
        }

        for (Product product: productArrayList) {
            productSparseArray.put(product.getProductID(), product);
        }

    }

    public static void addProduct(Product product) {
        if (productSparseArray == null) {
            productSparseArray = new SparseArray<>();
        }
        productSparseArray.put(product.getProductID(), product);
    }

    /**
     * Returns null when the ID has never been cached.
     */
    public static Product getProduct(int id) {
        return productSparseArray.get(id, null);
    }
}
