/*
 * Handles files on the device. It shares or saves a vCard response body, reads a contact from a
 * vCard URI, and picks a photo or file through an ActivityResultRegistryOwner. It also checks for,
 * downloads and opens files by name and type.
 */
package com.prilelin.client.domain.repositories

import android.net.Uri

import androidx.activity.result.ActivityResultRegistryOwner

import com.prilelin.client.domain.entities.ContactEntity

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import okhttp3.ResponseBody

interface FileRepository {
    fun shareVcard(body: ResponseBody, contactId: String): Completable
    fun saveVcardToPhoneBook(body: ResponseBody, contactId: String): Completable
    /**
     * Emits the contact paired with a nullable string.
     */
    fun getContactFromVcard(vCardUri: String): Single<Pair<ContactEntity, String?>>
    /**
     * These three calls return a Maybe, which can complete without a value, so callers must handle
     * that empty case. Each takes an ActivityResultRegistryOwner, the AndroidX type that supplies
     * an ActivityResultRegistry.
     */
    fun takePicture(registryOwner: ActivityResultRegistryOwner): Maybe<String>
    fun chooseFile(registryOwner: ActivityResultRegistryOwner): Maybe<Pair<String, Uri>>
    fun chooseImageFile(registryOwner: ActivityResultRegistryOwner): Maybe<String>
    /**
     * isFileExist is synchronous and returns a plain Boolean, unlike the stream-based calls.
     */
    fun isFileExist(fileName: String): Boolean
    /**
     * fileUrl and fileName are nullable, while fileType is required here and in showFile.
     */
    fun downloadFile(fileUrl: String?, fileName: String?, fileType: String): Completable
    fun showFile(fileName: String?, fileType: String): Completable
}
