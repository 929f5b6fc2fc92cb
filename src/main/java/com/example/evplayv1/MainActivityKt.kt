package com.example.evplayv1
