package com.example.skilltx
